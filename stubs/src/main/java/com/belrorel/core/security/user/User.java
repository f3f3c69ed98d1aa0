package com.belrorel.core.security.user;

import java.util.Locale;

import com.belrorel.core.PersistentObject;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Table;

/**
 * Stand-in for the document server's user account: the username, the person's names, e-mail and
 * language. The user named {@link #ADMIN_USERNAME} is the administrator, who may read every
 * folder. Table ld_user.
 */
@Entity
@Table(name = "ld_user")
public class User extends PersistentObject {

	private static final long serialVersionUID = 1L;

	public static final String ADMIN_USERNAME = "admin";

	@Column(name = "ld_username", length = 255, nullable = false, unique = true)
	private String username;

	/**
	 * The last name
	 */
	@Column(name = "ld_name", length = 255)
	private String name;

	@Column(name = "ld_firstname", length = 255)
	private String firstName;

	@Column(name = "ld_email", length = 255)
	private String email;

	/**
	 * The locale, as a language tag like en or it_IT
	 */
	@Column(name = "ld_language", length = 10)
	private String language = "en";

	public User() {
	}

	public User(String username) {
		this.username = username;
	}

	/**
	 * The first name followed by the last name, without the missing parts
	 */
	public String getFullName() {
		StringBuilder sb = new StringBuilder();
		if (firstName != null && !firstName.isBlank())
			sb.append(firstName.trim());
		if (name != null && !name.isBlank()) {
			if (sb.length() > 0)
				sb.append(' ');
			sb.append(name.trim());
		}
		return sb.toString();
	}

	public Locale getLocale() {
		return language != null && !language.isBlank() ? toLocale(language) : Locale.ENGLISH;
	}

	/**
	 * Parses a locale written as language[_COUNTRY[_variant]]
	 */
	private static Locale toLocale(String text) {
		String[] parts = text.trim().replace('-', '_').split("_", 3);
		return switch (parts.length) {
		case 1 -> new Locale(parts[0]);
		case 2 -> new Locale(parts[0], parts[1]);
		default -> new Locale(parts[0], parts[1], parts[2]);
		};
	}

	/**
	 * Tells if this is the administrator
	 */
	public boolean isAdmin() {
		return ADMIN_USERNAME.equals(username);
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getLanguage() {
		return language;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	@Override
	public String toString() {
		return username;
	}
}
