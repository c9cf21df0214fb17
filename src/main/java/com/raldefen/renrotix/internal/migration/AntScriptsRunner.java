/*
 * Runs an Ant build script held as a string. runScript writes the script to a temp XML file, loads
 * it into a fresh Ant Project with the given user properties and runs its default target,
 * capturing Ant's log output in memory. The captured text is returned on success and logged when
 * requested, and the temp file is deleted whether the run succeeds or fails.
 */
package com.raldefen.renrotix.internal.migration;

import com.raldefen.common.core.exception.SystemException;
import com.raldefen.common.core.utils.Dtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.tools.ant.DefaultLogger;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AntScriptsRunner {
    private static final Logger logger = LoggerFactory.getLogger("com.raldefen.renrotix.internal.startup.AntScriptsRunner");

    public String runScript(String scriptFileName, String script, boolean verbose, boolean logToConsole, Map<String, String> vars) {
        File scriptFile = Dtils.createTempFile("renrotix-antscript", ".xml");

        ByteArrayOutputStream bo = new ByteArrayOutputStream();

        try {
            FileUtils.write(scriptFile, script, StandardCharsets.UTF_8);

            Project project = new Project();

            // User properties are set before init and parsing, so they take precedence over
            // properties the script itself declares.
            if (vars != null) {
                for (String name : vars.keySet()) {
                    project.setUserProperty(name, vars.get(name));
                }
            }
            project.init();
            ProjectHelper helper = ProjectHelper.getProjectHelper();
            project.addReference("ant.projectHelper", helper);
            helper.parse(project, scriptFile);
            // This is set after parsing and before execution, so relative paths in the targets
            // resolve against the user's home directory.
            project.setBaseDir(new File(System.getProperty("user.home")));

            // Capture ant output and error in byte array output stream
            PrintStream pw = new PrintStream(bo);

            DefaultLogger antLogger = getDefaultLogger(verbose);
            // These calls replace the System.err and System.out streams chosen in
            // getDefaultLogger, so the output goes only into the buffer.
            antLogger.setErrorPrintStream(pw);
            antLogger.setOutputPrintStream(pw);
            project.addBuildListener(antLogger);
            project.executeTarget(project.getDefaultTarget());

        } catch (Exception e) {
            // Any write, parse or build failure is wrapped here; the captured output is then only
            // logged, never returned.
            throw new SystemException("Error while running the update script " + scriptFileName, e);
        } finally {
            if (logToConsole) {
                logger.info("Ant execution log for script: " + script);
                logger.info(new String(bo.toByteArray()));
            }
            Dtils.runQuietly(() -> scriptFile.delete());
        }
        return new String(bo.toByteArray());
    }

    private DefaultLogger getDefaultLogger(boolean debug) {
        DefaultLogger logger = new DefaultLogger();
        logger.setErrorPrintStream(System.err);
        logger.setOutputPrintStream(System.out);
        logger.setMessageOutputLevel(debug ? Project.MSG_VERBOSE : Project.MSG_INFO);
        return logger;
    }

}
