package com.calnera.search;

import com.calnera.search.index.config.Config;

import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * Builds the access part of a search query when the security is indexed.
 * Access list documents carry one "mxentry" (show access) or "mxreadentry" (read access) value per access
 * entry: the entry tokens joined by "|", the three access flags of the fourth token split in three
 * positions, "*" and "?" written "any", lower case. The query lists the access vectors of the user, joined
 * by "~", behind the "withcustomqph" prefix; the IndexedSecurityCombinatorial prefix handler expands each
 * vector into all its combinations with "any", so that the vector matches the entries granting it access.
 */
public final class IndexedSecurityHelper {

	private static final String ACCESS_ENTRY_FIELD = "mxentry";

	private static final String ACCESS_READ_ENTRY_FIELD = "mxreadentry";

	private static final String CUSTOM_HANDLER_SUFFIX = "withcustomqph";

	private static final String ANY = "any";

	private static final String VALUE_SEPARATOR = "|";

	private static final String ENTRY_SEPARATOR = "~";

	/** A security context reads "ctx::Role.Organization.Project" */
	private static final String SECURITY_CONTEXT_PREFIX = "ctx::";

	/** Positions of an entry: user, organization, project, three access flags, maturity */
	private static final int FLAG_POSITIONS = 3;

	private IndexedSecurityHelper() {
	}

	/** Builds the access query of the context's user. */
	public static String buildSecurityQuery(Context context, Config config, boolean isValidate, boolean readAccess,
			boolean useCustomPrefixHandler) throws MatrixException {
		// Null means no access restriction is added: for validate queries, with no config, or when
		// security is not indexed.
		if (isValidate || config == null || !config.isUseIndexedSecurity()) {
			return null;
		}
		final Set<String> vectors = getAccessVectors(context);
		final String field = readAccess ? ACCESS_READ_ENTRY_FIELD : ACCESS_ENTRY_FIELD;
		final String query;
		if (useCustomPrefixHandler) {
			// One term lists all vectors joined by "~", for the prefix handler to expand. For
			// example, user "Jo" with "ctx::Reader.Org.Prj" gives
			// "jo|org|prj|any|any|any|any~reader|org|prj|any|any|any|any".
			query = field + CUSTOM_HANDLER_SUFFIX + ":\"" + String.join(ENTRY_SEPARATOR, vectors) + "\"";
		} else {
			// Without the handler, each vector is an exact phrase and the phrases are OR-ed.
			query = vectors.stream().map(v -> field + ":\"" + v + "\"").collect(Collectors.joining(" OR ", "(", ")"));
		}
		if (Log.BLOGGER.isDebugEnabled()) {
			Log.BLOGGER.debug(Log.getTenantMarker(context), "Security query for user {}: {}", context.getUser(), query);
		}
		return query;
	}

	/**
	 * The access vectors of the user: one for the person and one for the role of its security context,
	 * both with the organization and project of the security context.
	 */
	private static Set<String> getAccessVectors(Context context) throws MatrixException {
		String role = "";
		String organization = ANY;
		String project = ANY;
		final String securityContext = context.getRole();
		if (securityContext != null && securityContext.startsWith(SECURITY_CONTEXT_PREFIX)) {
			// The split stops at three parts, so any further dots stay in the project.
			final String[] parts = securityContext.substring(SECURITY_CONTEXT_PREFIX.length()).split("\\.", 3);
			role = parts[0];
			if (parts.length > 1 && !parts[1].isEmpty()) {
				organization = parts[1];
			}
			if (parts.length > 2 && !parts[2].isEmpty()) {
				project = parts[2];
			}
		} else if (securityContext != null) {
			// A role without the "ctx::" prefix is used whole, with any organization and project.
			role = securityContext;
		}

		// Insertion order keeps the person vector first, and the set drops a role vector identical
		// to it.
		final Set<String> vectors = new LinkedHashSet<>();
		vectors.add(buildVector(context.getUser(), organization, project));
		if (!role.isEmpty()) {
			vectors.add(buildVector(role, organization, project));
		}
		return vectors;
	}

	private static String buildVector(String user, String organization, String project) {
		final StringBuilder vector = new StringBuilder();
		vector.append(clean(user)).append(VALUE_SEPARATOR).append(clean(organization)).append(VALUE_SEPARATOR).append(clean(project));
		for (int i = 0; i < FLAG_POSITIONS; i++) {
			vector.append(VALUE_SEPARATOR).append(ANY);
		}
		// The maturity position is always "any".
		vector.append(VALUE_SEPARATOR).append(ANY);
		return vector.toString();
	}

	/** Indexed values are lower case; the separators and quotes cannot appear inside a value */
	private static String clean(String value) {
		// A missing value matches any entry at its position.
		if (value == null || value.isEmpty()) {
			return ANY;
		}
		return value.replace("\"", "").replace(VALUE_SEPARATOR, "").replace(ENTRY_SEPARATOR, "").toLowerCase(Locale.ROOT);
	}
}
