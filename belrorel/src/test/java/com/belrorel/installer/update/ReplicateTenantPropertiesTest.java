/*
 * Checks that each default.-prefixed key is copied to every tenant in a tenants file. A tenant's
 * own value is never overwritten. When only default is listed, the file is not touched.
 */
package com.belrorel.installer.update;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.FileReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ReplicateTenantPropertiesTest {

	@TempDir
	Path dir;

	@Test
	void addsTheMissingKeysToEachTenant() throws Exception {
		Path context = dir.resolve("context.properties");
		Files.writeString(context, "default.gui.lang=en\ndefault.store=1\nt1.gui.lang=it\nschedule.cron=x\n");
		Path tenants = dir.resolve("tenants.txt");
		// The list holds a padded ld_name header, default itself, a blank line, a name with a
		// space and two real tenants; only t1 and t2 may receive keys.
		Files.writeString(tenants, " ld_name \ndefault\nt1\n\nacme corp\nt2\n");

		ReplicateTenantProperties.main(new String[] { context.toString(), tenants.toString() });

		Properties prop = new Properties();
		try (FileReader reader = new FileReader(context.toFile())) {
			prop.load(reader);
		}
		assertEquals("it", prop.getProperty("t1.gui.lang"));
		assertEquals("1", prop.getProperty("t1.store"));
		assertEquals("en", prop.getProperty("t2.gui.lang"));
		assertEquals("1", prop.getProperty("t2.store"));
		assertFalse(prop.stringPropertyNames().stream().anyMatch(k -> k.startsWith("acme") || k.startsWith("ld_name")
				|| k.startsWith("default.default")));
		// Seven keys are the four originals plus t1.store, t2.gui.lang and t2.store; t1.gui.lang
		// already existed, so nothing is added for it.
		assertEquals(7, prop.size());
	}

	@Test
	void leavesTheFileAloneWithoutTenants() throws Exception {
		Path context = dir.resolve("context.properties");
		String text = "# kept comment\ndefault.gui.lang=en\n";
		Files.writeString(context, text);
		Path tenants = dir.resolve("tenants.txt");
		Files.writeString(tenants, "ld_name\ndefault\n");

		ReplicateTenantProperties.replicateProperties(context.toString(), tenants.toString());

		// Equal raw text, comment line included, shows that the file was not rewritten at all.
		assertEquals(text, Files.readString(context));
	}
}
