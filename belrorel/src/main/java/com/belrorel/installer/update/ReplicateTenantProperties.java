package com.belrorel.installer.update;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Class devoted to replicate the tenants properties inside the
 * context.properties file, when upgrading the system if some new properties are
 * added, they will be replicated to the tenants so they will be ready to be
 * used under the tenants in the GUI
 */
public class ReplicateTenantProperties {

	public static void main(String[] args) throws IOException {
		replicateProperties(args[0], args[1]);
	}

	public static void replicateProperties(String contextFile, String tenantsFile)
			throws FileNotFoundException, IOException {
		List<String> tenants = new ArrayList<>();
		BufferedReader br = new BufferedReader(new FileReader(tenantsFile));
		String line;
		while ((line = br.readLine()) != null) {
			if (line != null && !line.isEmpty()) {
				String tenant = line.trim();
				// Skips "default", lines containing ld_name and names with a space. Empty lines
				// are skipped before trimming.
				if ("default".equals(tenant) || tenant.contains("ld_name") || tenant.contains(" "))
					continue;
				tenants.add(tenant);
			}
		}
		br.close();

		// With no tenants, the context file is not rewritten.
		if (!tenants.isEmpty()) {
			System.out.println("Detected tenants " + tenants);
			replicateProperties(new File(contextFile), tenants);
		}
	}

	public static void replicateProperties(File contextFile, Collection<String> tenants)
			throws FileNotFoundException, IOException {
		Properties prop = new Properties();
		try (FileReader reader = new FileReader(contextFile)) {
			prop.load(reader);
		}

		Map<String, String> params = new HashMap<>();
		Set<Object> keys = prop.keySet();
		for (Object key : keys) {
			String keyString = key.toString();
			// For example, default.gui.lang=en with tenant t1 later adds t1.gui.lang=en.
			if (keyString.startsWith("default.")) {
				String baseName = keyString.substring("default.".length());
				params.put(baseName, prop.getProperty(keyString));
			}
		}

		for (String tenant : tenants) {
			// "default" passed directly to this overload is skipped as well.
			if ("default".equals(tenant))
				continue;

			for (String param : params.keySet()) {
				String tenantParam = "%s.%s".formatted(tenant, param);
				// Existing tenant values are never overwritten; only missing keys are added.
				if (!prop.containsKey(tenantParam))
					prop.setProperty(tenantParam, params.get(param));
			}
			// The file is rewritten after every tenant. store drops the file's original comments
			// and key order.
			write(prop, contextFile);
		}
	}

	/**
	 * Writes the properties on a file
	 * 
	 * @param prop
	 * @param file
	 */
	private static void write(Properties prop, File file) throws IOException {
		FileOutputStream fos = new FileOutputStream(file);
		try {
			prop.store(fos, "");
		} finally {
			if (fos != null) {
				try {
					fos.flush();
					fos.close();
				} catch (Exception e) {
				}
			}
		}
	}
}
