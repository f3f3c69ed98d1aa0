/*
 * Spring configuration for the import folder plugin: it scans this package for components and
 * imports the beans defined in context-importfolder.xml.
 */
package com.belrorel.importfolder;

import com.belrorel.util.spring.PluginContext;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.ImportResource;

@PluginContext
@ComponentScan("com.belrorel.importfolder")
@ImportResource("classpath:context/context-importfolder.xml")
public class ImportFolderContext {
}
