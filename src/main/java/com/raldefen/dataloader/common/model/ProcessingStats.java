/*
 * Tracks progress counters for a processing run and formats them as progress and final messages
 * with rate and time-remaining estimates. Counters start at -1 to mark a run that has not begun;
 * setTotal or the first updateStatus call lifts any negative counter to 0 before counting. The
 * start time is taken when the object is created and reset does not touch it, so elapsed time and
 * rate keep counting from construction.
 */
package com.raldefen.dataloader.common.model;

public class ProcessingStats {
    private int total = -1;
    private int done = -1;
    private int skipped = -1;
    private int success = -1;
    private int errors = -1;
    private transient long started_at = System.currentTimeMillis();

    /**
     * Adds the given deltas to the running counters rather than replacing them; after
     * setTotal(100), calling updateStatus(10, 8, 2, 0) twice leaves done 20, success 16 and errors
     * 4.
     */
    public ProcessingStats updateStatus(int done, int success, int errors, int skipped) {
        startProgress();

        this.done += done;
        this.success += success;
        this.errors += errors;
        this.skipped += skipped;
        return this;
    }

    /**
     * Only negative counters are set to 0, so counts already accumulated survive a second setTotal
     * call.
     */
    private void startProgress() {
        if (this.done < 0) this.done = 0;
        if (this.success < 0) this.success = 0;
        if (this.errors < 0) this.errors = 0;
        if (this.skipped < 0) this.skipped = 0;
    }


    public String toString() {
        long totalElapsed = System.currentTimeMillis() - started_at;
        // Records per second from milliseconds: 500 done in 2000 ms gives 0.25 per ms, times 1000,
        // so 250.
        long rate = totalElapsed == 0 ? 0 : (long) (((double) done / totalElapsed) * 1000);

        long remainingSeconds = -1;

        if (this.total > 0 && this.done > 0) {
            // Scales elapsed time by the share still left: total 1000, done 250 and 10000 ms
            // elapsed give (4 - 1) * 10000 = 30000 ms, so 30 seconds; it stays -1 until both
            // counts are positive, and the remaining minutes and seconds then print as 0.
            remainingSeconds = (long) ((((double) this.total / this.done) - 1) * totalElapsed) / 1000;
        }

        long elaTotalSecs = (System.currentTimeMillis() - started_at) / 1000;
        long elaMins = elaTotalSecs / 60;
        long elaSeconds = elaTotalSecs - (elaMins * 60);

        long remMins = remainingSeconds > 0 ? remainingSeconds / 60 : 0;
        long remSeconds = remainingSeconds > 0 ? remainingSeconds - (remMins * 60) : 0;

        long percentage = (long) (((double) done / total) * 100);
        return new StringBuilder().append("Processed ")
            .append(percentage)
            .append("% [").append(done).append(" of ").append(total).append("] records in ")
            .append(elaMins).append(" mins ").append(elaSeconds).append(" secs with ").append(success).append(" success, ")
            .append(errors).append(" errors and ").append(skipped)
            .append(" skips at rate of ").append(rate)
            .append(" records/sec with estimated time remaining about ").append(remMins).append(" mins ")
            .append(remSeconds).append(" secs").toString();
    }

    public String getFinalMessage() {
        long totalElapsed = System.currentTimeMillis() - started_at;

        return new StringBuilder().append("Processed ")
            .append(total)
            .append(" records in ")
            .append(totalElapsed).append("ms")
            .append(" with ").append(success).append(" success, ").append(errors)
            .append(" errors and ").append(skipped)
            .append(" skips").toString();
    }

    public int getTotal() {
        return total;
    }

    public int getDone() {
        return done;
    }

    public int getErrors() {
        return errors;
    }

    public int getSuccess() {
        return success;
    }

    public long getElapsedTime() {
        return System.currentTimeMillis() - started_at;
    }

    public ProcessingStats setTotal(int totalRecords) {
        this.total = totalRecords;
        startProgress();
        return this;
    }

    public void reset() {
        this.total = -1;
        this.done = -1;
        this.errors = -1;
        this.success = -1;
        this.skipped = -1;
    }

    public String getPercentCompleted() {
        return new StringBuilder().append((long) (((double) done / total) * 100)).append("%").toString();
    }

    /**
     * Unlike updateStatus, the setX methods overwrite a counter directly and do not lift the other
     * -1 counters to 0.
     */
    public ProcessingStats setDone(int done) {
        this.done = done;
        return this;
    }

    public ProcessingStats setErrors(int errors) {
        this.errors = errors;
        return this;
    }

    public ProcessingStats setSuccess(int success) {
        this.success = success;
        return this;
    }

    public int getSkipped() {
        return skipped;
    }

    public ProcessingStats setSkipped(int skipped) {
        this.skipped = skipped;
        return this;
    }
}
