/*
 * Builds the value/label Item arrays that feed selection lists in the import/export application,
 * and opens a file with the desktop's default handler. Labels come from I18N messages in the JVM
 * default locale. Templates and languages are read from the Database singleton on every call, so
 * each result reflects its current contents. getTemplates puts a blank entry first, and
 * getAvailableFields treats a null or empty template name as no template, returning only the fixed
 * fields from getDocumentFields. getOperators picks the comparison operators offered for an
 * attribute type code.
 */
package com.belrorel.impex.application;

import com.belrorel.core.i18n.Language;
import com.belrorel.core.metadata.Attribute;
import com.belrorel.core.metadata.Template;
import com.belrorel.i18n.I18N;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

/**
 * Holds static helpers only; the private constructor prevents instances.
 */
public class Util {
	/**
	 * Chooses the command by operating system name: Windows gets rundll32 with a file URL, Mac OS
	 * X gets the open command, and any other system gets no action.
	 */
	public static void openFile(File file) {
		String os = System.getProperty("os.name");
		String filePath = file.getPath();

		try {
			if (os.toLowerCase().contains("windows")) {
				String url = "file:///%s".formatted(filePath.replace("\\", "/"));
				Runtime.getRuntime().exec(new String[] { "rundll32", "url.dll,FileProtocolHandler", url });
			} else if (os.toLowerCase().contains("mac os x")) {
				Runtime.getRuntime().exec(new String[] { "open", "-e", filePath });
			}
		} catch (Exception e) {
			// opening the file is best effort only
		}
	}

	public static Item[] getAndOr() {
		return new Item[] {
				new Item("and", I18N.message("and", Locale.getDefault())),
				new Item("or", I18N.message("or", Locale.getDefault())) };
	}

	/**
	 * Starts from the document fields and appends one item per attribute of the named template; a
	 * name missing from the template map adds nothing.
	 */
	public static Item[] getAvailableFields(String selectedTemplate) {
		List<Item> items = new ArrayList<Item>(
				Arrays.asList(getDocumentFields()));
		if (selectedTemplate != null && !selectedTemplate.isEmpty()) {
			Template template = Database.getInstance().getTemplates().get(selectedTemplate);
			if (template != null)
				for (String name : template.getAttributeNames()) {
					Attribute attr = template.getAttributes().get(name);
					// The value packs the name and the numeric type code, for example attribute
					// amount with type code 3 in template invoice gives value "amount type:3" and
					// label "amount (invoice)".
					Item item = new Item(
							"%s type:%d".formatted(name, attr.getType()),
							"%s (%s)".formatted(name, template.getName()));
					// The repeat check depends on how Item defines equality.
					if (!items.contains(item))
						items.add(item);
				}
		}
		return items.toArray(new Item[items.size()]);
	}

	public static Item[] getDocumentFields() {
		List<Item> items = new ArrayList<Item>();
		items.add(new Item("id", I18N.message("id", Locale.getDefault())));
		items.add(new Item("fileName", I18N.message("file", Locale.getDefault())));
		items.add(new Item("customId", I18N.message("customid", Locale.getDefault())));
		items.add(new Item("version", I18N.message("version", Locale.getDefault())));
		items.add(new Item("date", I18N.message("date", Locale.getDefault())));
		items.add(new Item("creation", I18N.message("createdon", Locale.getDefault())));
		// The size field is the only label given a unit suffix.
		items.add(new Item("fileSize", I18N.message("size", Locale.getDefault()) + " (byte)"));
		items.add(new Item("createdBy", I18N.message("creator", Locale.getDefault())));
		items.add(new Item("publishedBy", I18N.message("publisher", Locale.getDefault())));
		items.add(new Item("type", I18N.message("type", Locale.getDefault())));
		items.add(new Item("language", I18N.message("language", Locale.getDefault())));
		items.add(new Item("signed", I18N.message("sign", Locale.getDefault())));
		items.add(new Item("tgs", I18N.message("tags", Locale.getDefault())));
		return items.toArray(new Item[0]);
	}

	/**
	 * Every label is lowercased, and a type code matched by no branch yields an empty array.
	 */
	public static Item[] getOperators(int type) {
		if (type == Attribute.TYPE_STRING) {
			// Strings allow equality and substring tests.
			return new Item[] {
					new Item("equals", I18N.message("equals", Locale.getDefault()).toLowerCase()),
					new Item("notequal", I18N.message("notequal", Locale.getDefault()).toLowerCase()),
					new Item("contains", I18N.message("contains", Locale.getDefault()).toLowerCase()),
					new Item("notcontains", I18N.message("notcontains", Locale.getDefault()).toLowerCase())};
		} else if (type == Attribute.TYPE_INT || type == Attribute.TYPE_DOUBLE) {
			// Integers and doubles allow equality and ordering tests.
			return new Item[] {
					new Item("equals", I18N.message("equals", Locale.getDefault()).toLowerCase()),
					new Item("notequal", I18N.message("notequal", Locale.getDefault()).toLowerCase()),
					new Item("greaterthan", I18N.message("greaterthan", Locale.getDefault()).toLowerCase()),
					new Item("lessthan", I18N.message("lessthan", Locale.getDefault()).toLowerCase()) };
		} else if (type == 100){
			return new Item[] {
					new Item("equals", I18N.message("equals", Locale.getDefault()).toLowerCase()),
					new Item("notequal", I18N.message("notequal", Locale.getDefault()).toLowerCase())};
		} else if (type == 102 || type == Attribute.TYPE_BOOLEAN || type == Attribute.TYPE_USER
				|| type == Attribute.TYPE_FOLDER || type == Attribute.TYPE_DOCUMENT) {
			return new Item[] {
					new Item("equals", I18N.message("equals", Locale.getDefault()).toLowerCase()),
					new Item("notequal", I18N.message("notequal", Locale.getDefault()).toLowerCase()),};
		} else if (type == 104) {
			// Type code 104 offers equals alone.
			return new Item[] {
					new Item("equals", I18N.message("equals", Locale.getDefault()).toLowerCase())};
		} else if (type == Attribute.TYPE_DATE){
			// Dates allow only ordering, with no equality test.
			return new Item[]{
				new Item("greaterthan", I18N.message("greaterthan", Locale.getDefault()).toLowerCase()),
				new Item("lessthan", I18N.message("lessthan", Locale.getDefault()).toLowerCase())};
		} else {
			return new Item[] {};
		}
	}

	public static Item[] getLanguages() {
		Collection<Language> coll = Database.getInstance().getLanguages().values();
		ArrayList<Item> items = new ArrayList<Item>();
		for (Language language : coll) {
			// The value is the locale string and the label the display language; order follows the
			// map's value collection.
			items.add(new Item(language.getLocale().toString(), language.getDisplayLanguage()));
		}
		return items.toArray(new Item[items.size()]);
	}

	public static Item[] getTemplates() {
		ArrayList<Item> items = new ArrayList<Item>();
		// The blank first entry lets a selection mean no template, which getAvailableFields
		// handles as an empty name.
		items.add(new Item("", ""));
		// A null or empty template map leaves just the blank entry.
		if (Database.getInstance().getTemplates() != null && !Database.getInstance().getTemplates().isEmpty()) {
			Collection<Template> coll = Database.getInstance().getTemplates().values();
			for (Template template : coll) {
				items.add(new Item(template.getName(), template.getName()));
			}
		}
		return items.toArray(new Item[items.size()]);
	}

	public static Item[] getYesNo() {
		// Values are the strings "0" and "1", not booleans.
		return new Item[] {
				new Item("0", I18N.message("no", Locale.getDefault())),
				new Item("1", I18N.message("yes", Locale.getDefault())) };
	}

	private Util() {
	}
}
