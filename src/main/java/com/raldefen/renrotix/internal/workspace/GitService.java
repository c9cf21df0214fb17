/*
 * Runs JGit operations on a local repository found from a filesystem path. Every operation goes
 * through call, which searches from the given path for the .git directory, opens it, and runs the
 * operation inside try-with-resources so the Git handle is always closed. A BusinessException
 * passes through unchanged, and any other Throwable is wrapped in a RuntimeException that names
 * the operation. run adapts a void operation to call, and each call reopens the repository with
 * nothing cached.
 */
package com.raldefen.renrotix.internal.workspace;

import com.raldefen.common.core.exception.BusinessException;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.core.utils.ThrowableConsumer;
import com.raldefen.common.core.utils.ThrowableFunction;

import java.io.File;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.Status;
import org.eclipse.jgit.api.errors.RefNotFoundException;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.storage.file.FileRepositoryBuilder;

public class GitService {
    /**
     * Removed from ref names, for example "refs/heads/main" becomes "main".
     */
    private static final String LOCAL_BRANCH_PREFIX = "refs/heads/";

    /**
     * Shared instance; the constructor is private.
     */
    public static GitService instance = new GitService();

    private GitService() {
    }

    /**
     * A path counts as valid when listing its branches succeeds; any Throwable, including a
     * missing .git directory, gives false.
     */
    public boolean isValidRepository(String gitUrl) {
        try {
            getBranches(gitUrl);
        } catch (Throwable th) {
            return false;
        }
        return true;
    }

    public Status getStatus(String gitUrl) {
        return call("Get Status", gitUrl, git -> git.status().call());
    }

    public List<String> getBranches(String gitUrl) {
        return call("Get Branches", gitUrl, git -> {
            // With a null list mode, JGit lists local branches only, and the short names are
            // sorted alphabetically.
            List<Ref> refs = git.branchList().setListMode(null).call();
            return refs.stream().map(ref -> getBranchSimpleName(ref.getName())).sorted().collect(Collectors.toList());
        });
    }

    private String getBranchSimpleName(String name) {
        return Dtils.stripPrefix(name, LOCAL_BRANCH_PREFIX);
    }

    /**
     * A missing branch becomes a BusinessException, which call passes on with this message instead
     * of wrapping it.
     */
    public Ref checkout(String gitUrl, String branchName) {
        return call("Checkout "+branchName, gitUrl, git -> {
            try {
                return git.checkout().setName(branchName).call();
            }catch( RefNotFoundException e) {
                throw new BusinessException("Branch ["+branchName+"] not found in Git repository "+gitUrl);
            }
        });
    }

    private void run(String operation, String gitUrl, ThrowableConsumer<Git> consumer) {
        call(operation, gitUrl, git -> {
            consumer.accept(git);
            return null;
        });
    }

    /**
     * The error message reads, for example, "Exception while executing [Pull]. " followed by the
     * cause's message.
     */
    private <T> T call(String operation, String gitUrl, ThrowableFunction<Git, T> consumer) {
        FileRepositoryBuilder builder = new FileRepositoryBuilder();
        try (Git git = new Git(builder.findGitDir(new File(gitUrl)).build())) {
            return consumer.apply(git);
        } catch (BusinessException e) {
            throw e;
        } catch (Throwable e) {
            throw new RuntimeException("Exception while executing ["+operation+"]. "+e.getMessage(), e);
        }
    }

    public static void main(String[] args) {
        System.out.println(new GitService().getBranches("/Users/example-user/Projects/example-project/gitworkspace/repo"));
    }

    public void pull(String gitUrl) {
        run("Pull", gitUrl, git -> {
                    git.pull().call();
                }
        );

    }

    /**
     * getFullBranch gives a ref such as "refs/heads/dev", which becomes "dev"; a value without the
     * prefix is returned as it is.
     */
    public String getCurrentBranch(String gitUrl) {
        return call("Get Current Branch", gitUrl, git -> {
            return getBranchSimpleName(git.getRepository().getFullBranch());
        });
    }
}
