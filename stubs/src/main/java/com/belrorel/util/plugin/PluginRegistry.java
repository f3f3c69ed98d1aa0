package com.belrorel.util.plugin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.belrorel.util.config.ContextProperties;

/**
 * Stand-in for the document server's plug-in registry. Each plug-in has a descriptor on the class
 * path, plugin/ID.properties, listed in a file META-INF/belrorel-plugins (one id a line) of its
 * jar; the descriptor names the plug-in class (property class). {@link #init(File)} creates and
 * installs every plug-in found; the settings that a plug-in writes are kept at its first install
 * only, which a file installed in its data folder records.
 */
public class PluginRegistry {

	private static final Logger log = LoggerFactory.getLogger(PluginRegistry.class);

	private static final PluginRegistry instance = new PluginRegistry();

	private final Map<String, BelroRelPlugin> plugins = new TreeMap<>();

	public static PluginRegistry getInstance() {
		return instance;
	}

	/**
	 * The manager of the plug-ins: this registry
	 */
	public PluginRegistry getManager() {
		return this;
	}

	/**
	 * The plug-in with the given id, or null
	 */
	public BelroRelPlugin getPlugin(String id) {
		return plugins.get(id);
	}

	public List<BelroRelPlugin> getPlugins() {
		return new ArrayList<>(plugins.values());
	}

	/**
	 * Finds the plug-ins on the class path and installs them
	 * 
	 * @param pluginsDir folder of the plug-ins' data folders
	 */
	public synchronized void init(File pluginsDir) throws PluginException {
		plugins.clear();
		try {
			for (URL list : Collections.list(getClass().getClassLoader().getResources("META-INF/belrorel-plugins")))
				try (InputStream in = list.openStream()) {
					for (String id : new String(in.readAllBytes()).split("\\s+"))
						if (!id.isBlank())
							load(id.trim(), pluginsDir);
				}
		} catch (IOException e) {
			throw new PluginException("Cannot read the plug-ins' descriptors", e);
		}
	}

	private void load(String id, File pluginsDir) throws PluginException {
		Properties descriptor = new Properties();
		try (InputStream in = getClass().getClassLoader().getResourceAsStream("plugin/%s.properties".formatted(id))) {
			if (in == null)
				throw new PluginException("Missing descriptor of plug-in %s".formatted(id), null);
			descriptor.load(in);
			BelroRelPlugin plugin = (BelroRelPlugin) Class.forName(descriptor.getProperty("class"))
					.getDeclaredConstructor().newInstance();
			plugin.init(id, new File(pluginsDir, id));
			// A plug-in is installed once: on later starts it declares again what it adds to the
			// server, and the settings stay as they were
			File installed = plugin.resolveDataPath("installed");
			ContextProperties settings = new ContextProperties();
			plugin.install();
			if (installed.exists())
				settings.write();
			else
				installed.createNewFile();
			plugins.put(id, plugin);
			log.info("Installed the plug-in {}", id);
		} catch (PluginException e) {
			throw e;
		} catch (Exception e) {
			throw new PluginException("Cannot load the plug-in %s".formatted(id), e);
		}
	}
}
