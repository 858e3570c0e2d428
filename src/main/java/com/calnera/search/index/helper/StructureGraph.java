package com.calnera.search.index.helper;

public abstract class StructureGraph {

	public static final String ENO_PREFIX = "eno";
	public static final String ENO_SEPARATOR = ":";

	/**
	 * Each prefix is eno:<kind>. DocumentType repeats these strings as literals, so the two must
	 * be changed together.
	 */
	public static final String ENO_BO_PREFIX = ENO_PREFIX	+ ENO_SEPARATOR + "bo";
	public static final String ENO_CONNECTION_PREFIX = ENO_PREFIX + ENO_SEPARATOR + "co";
	public static final String ENO_ACCESSLIST_PREFIX = ENO_PREFIX + ENO_SEPARATOR + "acl";
	public static final String ENO_FORMAT_PREFIX = ENO_PREFIX + ENO_SEPARATOR + "format";
	public static final String ENO_FILE_PREFIX = ENO_PREFIX + ENO_SEPARATOR + "file";
	public static final String ENO_PUSH_PREFIX = ENO_PREFIX + ENO_SEPARATOR + "push";
	public static final String ENO_OCTREE_PREFIX = ENO_PREFIX + ENO_SEPARATOR + "octree";
	public static final String ENO_INTERNAL_PREFIX = ENO_PREFIX + ENO_SEPARATOR + "internal";
	public static final String ENO_PATHSR_PREFIX = ENO_PREFIX + ENO_SEPARATOR + "pathsr";
	public static final String ENO_CUSTO_PREFIX = ENO_PREFIX + ENO_SEPARATOR + "custo";

	/**
	 * Gives eno:pathsr:owner and eno:pathsr:element.
	 */
	public static final String ENO_PATHSR_OWNER = ENO_PATHSR_PREFIX+ENO_SEPARATOR + "owner";
	public static final String ENO_PATHSR_ELEMENT = ENO_PATHSR_PREFIX+ENO_SEPARATOR+"element";
	
	/**
	 * ConnectionType repeats these same strings as literals.
	 */
	public static final String ENO_CO_FROM = ENO_PREFIX + ENO_SEPARATOR + "from";
	public static final String ENO_CO_TO = ENO_PREFIX + ENO_SEPARATOR + "to";
	public static final String ENO_CO_FROMREL =ENO_PREFIX + ENO_SEPARATOR + "fromrel";
	public static final String ENO_CO_TOREL = ENO_PREFIX + ENO_SEPARATOR + "torel";

	/**
	 * These two carry no eno prefix.
	 */
	public static final String ENO_PATHSR_ROLE = "role";
	public static final String ENO_PATHSR_SEMANTICS = "semantics";

	public enum DocumentType {
		BO("eno:bo"), REL("eno:co"), ACCESSLIST("eno:acl"), FORMAT("eno:format"), FILE(
		"eno:file"), PUSH("eno:push"), OCTREE("eno:octree"),INTERNAL(
		"eno:internal"), PATHSR("eno:pathsr"), CUSTO("eno:custo"), BOCID(
		"eno:bocid"), RELCID("eno:cocid"), MIBBO("eno:mibbo"), MIBCO(
		"eno:mibco"), MIBSECURITYSHADOW("eno:mibsecurity"), DERIVEDOBJ(
		"eno:derivedobj"), XCV("eno:xcv");

		private String prefix;
		/**
		 * A cached copy, since values() builds a new array on each call.
		 */
		private static final DocumentType[] definedDocumentTypes = DocumentType.values();

		private DocumentType(String prefix) {
			this.prefix = prefix;
		}

		/**
		 * Returns the string representation of DocumentType.
		 * @return
		 */
		public String toString() {
			return this.prefix;
		}

		/**
		 * Returns given DocumentType value as java 5 enum.
		 * @param value
		 * @return
		 */
		public static DocumentType getDocumentType(String value) {

			// Exact, case-sensitive match on the prefix. An unknown or null value returns null.
			DocumentType returnVal = null;

			for (DocumentType d : definedDocumentTypes) {
				if (d.prefix.equals(value)) {
					returnVal = d;
					break;
				}
			}
			return returnVal;
		}
	}

	/**
	 * Returns the node type of the documents of the given kind and admin type, e.g. "eno:bo:Person".
	 * @param documentType kind of document
	 * @param typeName admin type name
	 * @return the node type
	 */
	public static String createType(DocumentType documentType, String typeName) {
		return documentType.toString() + ENO_SEPARATOR + typeName;
	}

	/**
	 * Returns the URI of the document of the given kind and id for a tenant, e.g. "eno:bo:1234tenant".
	 * @param documentType kind of document
	 * @param id id of the document
	 * @param tenant tenant suffix, null for none
	 * @return the URI
	 */
	public static String createTenantURI(DocumentType documentType, String id, String tenant) {
		return documentType.toString() + ENO_SEPARATOR + id + (tenant != null ? tenant : "");
	}

	public enum ConnectionType {
		FROM("eno:from"), TO("eno:to"), FROMREL("eno:fromrel"), TOREL(
		"eno:torel");

		private String prefix;

		private ConnectionType(String prefix) {
			this.prefix = prefix;
		}

		/**
		 * Returns the string representation of ConnectionType.
		 * @return
		 */
		public String toString() {
			return this.prefix;
		}
	}

	/**
	 * LinkType enums define 3 possible link types - CONNECTION, PATHSR, CUSTOM.
	 *	
	 */
	public enum LinkType {
		/**
		 * Represents a connection between two businessObjects or two Relations.
		 */
		CONNECTION,
		/**
		 * Represents the symbolic name of a businessobject type.
		 */
		PATHSR,
		/**
		 * Represents a customer specific set of connected properties/relations
		 * of the given objects.
		 */
		CUSTOM

	}

	/**
	 * Direction enums define 2 possible search directions - NORMAL,REVERSAL.
	 *
	 */
	public enum Direction {
		/**
		 * Represents a normal search.
		 */
		NORMAL,
		/**
		 * Represents a reverse search.
		 */
		REVERSAL
	}
}
