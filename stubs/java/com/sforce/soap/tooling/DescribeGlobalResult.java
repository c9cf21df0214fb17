// Stand-in for Salesforce's generated tooling API stubs, which no registry serves: only the members this project calls, written from its callers, on WSC's runtime.
package com.sforce.soap.tooling;

/** The result element of describeGlobalResponse. */
public class DescribeGlobalResult {
    private final SoapElement e;

    DescribeGlobalResult(SoapElement e) {
        this.e = e;
    }

    public DescribeGlobalSObjectResult[] getSobjects() {
        return e.array("sobjects", DescribeGlobalSObjectResult::new, DescribeGlobalSObjectResult[]::new);
    }
}
