/*
 * Runs a custom Ant task through a generated build file and checks the BuildException message for
 * three license inputs: a file whose content is not a valid license, a path that does not exist,
 * and a path that is a directory.
 */
package com.belrorel.installer.update;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LicenseTaskTest {

	@TempDir
	Path dir;

	@Test
	void failsTheBuildWithTheLicenseMessage() throws Exception {
		Path license = Files.writeString(dir.resolve("license.lic"), "license");
		assertEquals("License has been tampered", runBuild(license.toString()).getMessage());
	}

	@Test
	void failsTheBuildWithoutTheLicenseFile() throws Exception {
		String missing = dir.resolve("missing.lic").toString();
		assertEquals("Unable to find the license file " + missing, runBuild(missing).getMessage());
		// A directory is expected to give the same message as a missing file, with its path
		// appended.
		assertEquals("Unable to find the license file " + dir, runBuild(dir.toString()).getMessage());
	}

	/**
	 * Writes build.xml on each call, overwriting the last one, and passes the license path as a
	 * user property that the ${license} attribute refers to; the property is set before the target
	 * runs.
	 */
	private BuildException runBuild(String license) throws Exception {
		File build = Files.writeString(dir.resolve("build.xml"), """
				<project name="update" default="check">
					<taskdef name="checklicense" classname="com.belrorel.installer.update.LicenseTask" />
					<target name="check">
						<checklicense license="${license}" />
					</target>
				</project>
				""").toFile();
		Project project = new Project();
		project.setUserProperty("license", license);
		project.init();
		ProjectHelper.configureProject(project, build);
		// Fails the test unless the target throws, and returns the caught exception so callers can
		// check its message.
		return assertThrows(BuildException.class, () -> project.executeTarget("check"));
	}
}
