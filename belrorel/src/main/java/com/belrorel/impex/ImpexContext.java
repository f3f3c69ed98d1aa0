/*
 * Declares the impex plugin's Spring context, scanning the com.belrorel.impex package and
 * importing the context-impex.xml bean definitions.
 */
package com.belrorel.impex;

import com.belrorel.util.spring.PluginContext;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.ImportResource;

@PluginContext
@ComponentScan("com.belrorel.impex")
@ImportResource("classpath:context/context-impex.xml")
public class ImpexContext {
}
