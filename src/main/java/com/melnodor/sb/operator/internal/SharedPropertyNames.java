/*
 * Defines the property names used by several adapter configurations and lets callers read each
 * name set as data. Each Names subclass declares one public final Name field per property. A Name
 * pairs the canonical property name with an alternate spelling, which defaults to the canonical
 * name. The inherited Names methods call getProps, which uses reflection to read every public
 * Name-typed field of the runtime subclass, so adding a public Name field to a subclass is enough
 * to include it in getNames, getAlternateNames and getAlternateNameMap. The String constants at
 * the top supply names shared between sets, including the nine numbered input stream groups.
 */
package com.melnodor.sb.operator.internal;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds only static constants and nested types. Each Names subclass instance builds its own Name
 * objects when it is constructed.
 */
public class SharedPropertyNames {
	// Start shared properties
	public static final String RECONNECT_INTERVAL_PARAM = "ReconnectInterval"; // property name
	/**
	 * Hyphenated spelling paired with RECONNECT_INTERVAL_PARAM as the alternate of
	 * ReconnectInterval in both SBD2SBDInput and SBD2SBDOutput, so getAlternateNameMap maps
	 * "reconnect-interval" to "ReconnectInterval".
	 */
	public static final String RECONNECT_INTERVAL_URI_PARAM = "reconnect-interval"; //uri name
	public static final String EXPLICIT_URI_ADAPTER_PARAM = "ExplicitURI";
	public static final String DOWNSTREAM_STREAM_ADAPTER_PARAM = "DownStreamStream";
	public static final String FILENAME_ADAPTER_PARAM = "FileName";
	public static final String START_EVENT_PORT_ADAPTER_PARAM = "StartEventPort";
	public static final String PASSTHROUGH_DATA_TO_EVENT_PORT_ADAPTER_PARAM = "PassThroughDataToEventPort";
	public static final String START_CONTROL_PORT_ADAPTER_PARAM = "StartControlPort";
	public static final String MAP_CONTROL_PORT_ADAPTER_PARAM = "MapControlPort";
	public static final String AUTHN_TYPE_PARAM = "AuthnType";
	public static final String USER_NAME_PARAM = "UserName";
	public static final String KEYSTORE_PARAM = "Keystore";
	public static final String PASSWORD_PARAM = "Password";
	public static final String SCHEMA_MATCHING_PARAM = "SchemaMatching";
	public static final String USE_SSL_PARAM = "useSSL";
	public static final String CONNECT_ON_INIT_PARAM = "ConnectOnInit";
	public static final String CONTROL_PORT_PARAM = "EnableControlPort";
	public static final String LOG_LEVEL_PROPERTY_NAME = "logLevel";
	public static final String LOW_LATENCY_PROPERTY_NAME = "LowLatency";
	public static final String ADDITIONAL_DOWNSTREAM_STREAMS_PROPERTY_NAME = "AdditionalDownStreamStreams";
	public static final String UPSTREAM_STREAM_ADAPTER_PARAM = "UpStreamStream";
	public static final String SCHEMA_ADAPTER_PARAM = "Schema";
	public static final String FILTER_EXPRESSION_PARAM = "filter-expression";
	// Start sbd2sbdinput properties
	public static final String UPSTREAM_STREAM_ADAPTER_PARAM1 = "UpStreamStream1";
	public static final String SCHEMA_ADAPTER_PARAM1 = "Schema1";
	/**
	 * Built by appending the group digit to the shared filter name, giving "filter-expression1".
	 * Editing FILTER_EXPRESSION_PARAM renames all nine numbered variants, which serve as the
	 * alternates of FilterExpression1 through FilterExpression9.
	 */
	public static final String FILTER_EXPRESSION_PARAM1 = FILTER_EXPRESSION_PARAM + "1";
	public static final String UPSTREAM_STREAM_ADAPTER_PARAM2 = "UpStreamStream2";
	public static final String SCHEMA_ADAPTER_PARAM2 = "Schema2";
	public static final String FILTER_EXPRESSION_PARAM2 = FILTER_EXPRESSION_PARAM + "2";
	public static final String UPSTREAM_STREAM_ADAPTER_PARAM3 = "UpStreamStream3";
	public static final String SCHEMA_ADAPTER_PARAM3 = "Schema3";
	public static final String FILTER_EXPRESSION_PARAM3 = FILTER_EXPRESSION_PARAM + "3";
	public static final String UPSTREAM_STREAM_ADAPTER_PARAM4 = "UpStreamStream4";
	public static final String SCHEMA_ADAPTER_PARAM4 = "Schema4";
	public static final String FILTER_EXPRESSION_PARAM4 = FILTER_EXPRESSION_PARAM + "4";
	public static final String UPSTREAM_STREAM_ADAPTER_PARAM5 = "UpStreamStream5";
	public static final String SCHEMA_ADAPTER_PARAM5 = "Schema5";
	public static final String FILTER_EXPRESSION_PARAM5 = FILTER_EXPRESSION_PARAM + "5";
	public static final String UPSTREAM_STREAM_ADAPTER_PARAM6 = "UpStreamStream6";
	public static final String SCHEMA_ADAPTER_PARAM6 = "Schema6";
	public static final String FILTER_EXPRESSION_PARAM6 = FILTER_EXPRESSION_PARAM + "6";
	public static final String UPSTREAM_STREAM_ADAPTER_PARAM7 = "UpStreamStream7";
	public static final String SCHEMA_ADAPTER_PARAM7 = "Schema7";
	public static final String FILTER_EXPRESSION_PARAM7 = FILTER_EXPRESSION_PARAM + "7";
	public static final String UPSTREAM_STREAM_ADAPTER_PARAM8 = "UpStreamStream8";
	public static final String SCHEMA_ADAPTER_PARAM8 = "Schema8";
	public static final String FILTER_EXPRESSION_PARAM8 = FILTER_EXPRESSION_PARAM + "8";
	public static final String UPSTREAM_STREAM_ADAPTER_PARAM9 = "UpStreamStream9";
	public static final String SCHEMA_ADAPTER_PARAM9 = "Schema9";
	public static final String FILTER_EXPRESSION_PARAM9 = FILTER_EXPRESSION_PARAM + "9";
	// End sbd2sbdinput properties
	// End shared properties
	private static final String ENQUEUE_FLUSH_INTERVAL = "enqueue-flush-interval";
	/**
	 * These enqueue constants are private, so only this class can reach them. SBD2SBDOutput uses
	 * them, together with ENQUEUE_FLUSH_INTERVAL, as the hyphenated alternate names of its three
	 * enqueue properties.
	 */
	private static final String MAX_ENQUEUE_BUFFER_SIZE = "max-enqueue-buffer-size";
	private static final String ENQUEUE_BUFFER_SIZE = "enqueue-buffer-size";
	
	/**
	 * Immutable pair of a property's canonical name and its alternate spelling.
	 * getAlternateNameMap uses the alternate as the key and the canonical name as the value.
	 */
	public static class Name {
		public final String name;
		public final String alternateName;
		/**
		 * Single-name form: the alternate equals the name, so its map entry maps the name to
		 * itself, for example "UpStreamHost" to "UpStreamHost".
		 */
		public Name(String name) {
			this.name = name;
			this.alternateName = name;
		}
		/**
		 * Two-name form for properties that also have a different spelling, such as
		 * "FilterExpression" with "filter-expression".
		 */
		public Name(String name, String alternateName) {
			this.name = name;
			this.alternateName = alternateName;
		}
	}
	/**
	 * Base of every name set. It declares no fields of its own, so the reflected list holds only
	 * the public Name fields that the subclass declares; a non-public Name field in a subclass
	 * would be skipped.
	 */
	private abstract static class Names {
		/**
		 * Runs the reflection scan on every call and returns a fresh list. Results are not cached,
		 * and callers may modify the list without affecting later calls.
		 */
		public List<Name> getPropertyNames() {
			return getProps(this);
		}
		/**
		 * Keys are alternate names and values are canonical names. If two fields shared an
		 * alternate, the one visited later would overwrite the other, and the visit order is not
		 * fixed. No set shown repeats an alternate name.
		 */
		public Map<String,String> getAlternateNameMap() {
			Map<String,String> m = new HashMap<>();
			for (final Name pn : getPropertyNames()) {
				m.put(pn.alternateName, pn.name);
			}
			return m;
		}
		/**
		 * Returns canonical names in the order Class.getFields yields them, which is not
		 * guaranteed to match declaration order, so callers should not depend on position.
		 */
		public List<String> getNames(){
			List<String> names = new ArrayList<>();
			for (final Name pn : getPropertyNames()) {
				names.add(pn.name);
			}
			return names;
		}
		/**
		 * Uses the same traversal as getNames but collects alternates. For single-name entries the
		 * alternate equals the name, so the canonical name appears here too.
		 */
		public List<String> getAlternateNames(){
			List<String> altNames = new ArrayList<>();
			for (final Name pn : getPropertyNames()) {
				altNames.add(pn.alternateName);
			}
			return altNames;
		}
	}
	
	/**
	 * Input set: a base UpStreamStream/Schema/FilterExpression group plus nine numbered groups
	 * built from the numbered constants. Only the FilterExpression entries and ReconnectInterval
	 * have a distinct alternate spelling.
	 */
	public static class SBD2SBDInput extends Names {
		public final Name UpStreamHost = new Name("UpStreamHost");
		public final Name UpStreamPort = new Name("UpStreamPort");
		public final Name UpStreamContainer = new Name("UpStreamContainer");
		public final Name ReconnectInterval = new Name(RECONNECT_INTERVAL_PARAM, RECONNECT_INTERVAL_URI_PARAM);
		public final Name AuthnType = new Name(AUTHN_TYPE_PARAM);
		public final Name UserName = new Name(USER_NAME_PARAM);
		public final Name Keystore = new Name(KEYSTORE_PARAM);
		public final Name Password = new Name(PASSWORD_PARAM);
		public final Name SchemaMatching = new Name(SCHEMA_MATCHING_PARAM);
		public final Name ExplicitURI = new Name(EXPLICIT_URI_ADAPTER_PARAM);
		public final Name useSSL = new Name(USE_SSL_PARAM);
		public final Name ConnectOnInit = new Name(CONNECT_ON_INIT_PARAM);
		public final Name LogLevel = new Name(LOG_LEVEL_PROPERTY_NAME);
		public final Name EnableControlPort = new Name(CONTROL_PORT_PARAM);
		public final Name LowLatency = new Name(LOW_LATENCY_PROPERTY_NAME);
		/**
		 * This literal equals the value of UPSTREAM_STREAM_ADAPTER_PARAM but does not reference
		 * it, so renaming that constant leaves this entry unchanged. The same holds for Schema
		 * below.
		 */
		public final Name UpStreamStream = new Name("UpStreamStream");
		public final Name Schema = new Name("Schema");
		/**
		 * The canonical "FilterExpression" differs from the shared constant "filter-expression",
		 * which becomes the alternate, so the map turns "filter-expression" into
		 * "FilterExpression".
		 */
		public final Name FilterExpression = new Name("FilterExpression", FILTER_EXPRESSION_PARAM);
		public final Name UpStreamStream1 = new Name(UPSTREAM_STREAM_ADAPTER_PARAM1);
		public final Name Schema1 = new Name(SCHEMA_ADAPTER_PARAM1);
		public final Name FilterExpression1 = new Name("FilterExpression1", FILTER_EXPRESSION_PARAM1);
		public final Name UpStreamStream2 = new Name(UPSTREAM_STREAM_ADAPTER_PARAM2);
		public final Name Schema2 = new Name(SCHEMA_ADAPTER_PARAM2);
		public final Name FilterExpression2 = new Name("FilterExpression2", FILTER_EXPRESSION_PARAM2);
		public final Name UpStreamStream3 = new Name(UPSTREAM_STREAM_ADAPTER_PARAM3);
		public final Name Schema3 = new Name(SCHEMA_ADAPTER_PARAM3);
		public final Name FilterExpression3 = new Name("FilterExpression3", FILTER_EXPRESSION_PARAM3);
		public final Name UpStreamStream4 = new Name(UPSTREAM_STREAM_ADAPTER_PARAM4);
		public final Name Schema4 = new Name(SCHEMA_ADAPTER_PARAM4);
		public final Name FilterExpression4 = new Name("FilterExpression4", FILTER_EXPRESSION_PARAM4);
		public final Name UpStreamStream5 = new Name(UPSTREAM_STREAM_ADAPTER_PARAM5);
		public final Name Schema5 = new Name(SCHEMA_ADAPTER_PARAM5);
		public final Name FilterExpression5 = new Name("FilterExpression5", FILTER_EXPRESSION_PARAM5);
		public final Name UpStreamStream6 = new Name(UPSTREAM_STREAM_ADAPTER_PARAM6);
		public final Name Schema6 = new Name(SCHEMA_ADAPTER_PARAM6);
		public final Name FilterExpression6 = new Name("FilterExpression6", FILTER_EXPRESSION_PARAM6);
		public final Name UpStreamStream7 = new Name(UPSTREAM_STREAM_ADAPTER_PARAM7);
		public final Name Schema7 = new Name(SCHEMA_ADAPTER_PARAM7);
		public final Name FilterExpression7 = new Name("FilterExpression7", FILTER_EXPRESSION_PARAM7);
		public final Name UpStreamStream8 = new Name(UPSTREAM_STREAM_ADAPTER_PARAM8);
		public final Name Schema8 = new Name(SCHEMA_ADAPTER_PARAM8);
		public final Name FilterExpression8 = new Name("FilterExpression8", FILTER_EXPRESSION_PARAM8);
		public final Name UpStreamStream9 = new Name(UPSTREAM_STREAM_ADAPTER_PARAM9);
		public final Name Schema9 = new Name(SCHEMA_ADAPTER_PARAM9);
		public final Name FilterExpression9 = new Name("FilterExpression9", FILTER_EXPRESSION_PARAM9);
	}
	
	/**
	 * Output set. Its three enqueue properties and ReconnectInterval are the entries with a
	 * hyphenated alternate; for example, "enqueue-buffer-size" maps to "EnqueueBufferSize".
	 */
	public static class SBD2SBDOutput extends Names {
		public final Name DownStreamHost = new Name("DownStreamHost");
		public final Name useSSL = new Name(USE_SSL_PARAM);
		public final Name DownStreamPort = new Name("DownStreamPort");
		public final Name DownStreamStream = new Name("DownStreamStream");
		public final Name DownStreamContainer = new Name("DownStreamContainer");
		public final Name ReconnectInterval = new Name(RECONNECT_INTERVAL_PARAM, RECONNECT_INTERVAL_URI_PARAM);
		public final Name EnqueueBufferSize = new Name("EnqueueBufferSize", ENQUEUE_BUFFER_SIZE);
		public final Name MaxEnqueueBufferSize = new Name("MaxEnqueueBufferSize", MAX_ENQUEUE_BUFFER_SIZE);
		public final Name EnqueueFlushInterval = new Name("EnqueueFlushInterval", ENQUEUE_FLUSH_INTERVAL);
		public final Name AuthnType = new Name(AUTHN_TYPE_PARAM);
		public final Name UserName = new Name(USER_NAME_PARAM);
		public final Name Keystore = new Name(KEYSTORE_PARAM);
		public final Name Password = new Name(PASSWORD_PARAM);
		public final Name SchemaMatching = new Name(SCHEMA_MATCHING_PARAM);
		public final Name ExplicitURI = new Name(EXPLICIT_URI_ADAPTER_PARAM);
		public final Name ConnectOnInit = new Name(CONNECT_ON_INIT_PARAM);
		public final Name EnableControlPort = new Name(CONTROL_PORT_PARAM);
		public final Name LogLevel = new Name(LOG_LEVEL_PROPERTY_NAME);
		public final Name LowLatency = new Name(LOW_LATENCY_PROPERTY_NAME);
		public final Name AdditionalDownStreamStreams = new Name(ADDITIONAL_DOWNSTREAM_STREAMS_PROPERTY_NAME);
	}
	
	/**
	 * Every entry here uses the single-name form with a literal string, so each alternate equals
	 * its name and no shared constant affects this set.
	 */
	public static class CSVReader extends Names {
		public final Name FileName = new Name("FileName");
		public final Name Delimiter = new Name("Delimiter");
		public final Name QuoteChar = new Name("QuoteChar");
		public final Name TimestampFormat = new Name("TimestampFormat");
		public final Name Period = new Name("Period");
		public final Name Repeat = new Name("Repeat");
		public final Name StartControlPort = new Name("StartControlPort");
		public final Name StartEventPort = new Name("StartEventPort");
		public final Name MapControlPort = new Name("MapControlPort");
		public final Name Schema = new Name("Schema");
		public final Name NullString = new Name("NullString");
		public final Name PreserveWhitespace = new Name("PreserveWhitespace");
		public final Name HeaderTypeOption = new Name("HeaderTypeOption");
		public final Name DisplayAllTruncationWarnings = new Name("DisplayAllTruncationWarnings");
		public final Name EmitTiming = new Name("EmitTiming");
		public final Name TimeBasedEmitField = new Name("TimeBasedEmitField");
		public final Name TimeBasedEmitMode = new Name("TimeBasedEmitMode");
		/**
		 * The literal "logLevel" matches LOG_LEVEL_PROPERTY_NAME by value only, so changing that
		 * constant does not change this entry.
		 */
		public final Name LogLevel = new Name("logLevel");
	}
	
	/**
	 * Also built only from literals, so getAlternateNameMap maps each name to itself. The
	 * FileName, StartControlPort, StartEventPort, PassThroughDataToEventPort and logLevel strings
	 * repeat values held by shared constants without referencing them.
	 */
	public static class CSVWriter extends Names {
		public final Name FileName = new Name("FileName");
		public final Name MaxFileSize = new Name("MaxFileSize");
		public final Name MaxRollSecs = new Name("MaxRollSecs");
		public final Name RollPeriod = new Name("RollPeriod");
		public final Name RollHour = new Name("RollHour");
		public final Name RollMinute = new Name("RollMinute");
		public final Name RollSecond = new Name("RollSecond");
		public final Name CheckForRollAtStartup = new Name("CheckForRollAtStartup");
		public final Name FlushInterval = new Name("FlushInterval");
		public final Name SyncOnFlush = new Name("SyncOnFlush");
		public final Name CompressData = new Name("CompressData");
		public final Name IncludeHeaderInFile = new Name("IncludeHeaderInFile");
		public final Name IfFileDoesntExist = new Name("IfFileDoesntExist");
		public final Name IfFileExists = new Name("IfFileExists");
		public final Name OpenOutputFileDuringInit = new Name("OpenOutputFileDuringInit");
		public final Name FieldDelimiter = new Name("FieldDelimiter");
		public final Name StringQuoteCharacter = new Name("StringQuoteCharacter");
		public final Name StringQuoteOption = new Name("StringQuoteOption");
		public final Name NullValueRepresentation = new Name("NullValueRepresentation");
		public final Name TsFormat = new Name("TsFormat");
		public final Name TimestampFormat = new Name("TimestampFormat");
		public final Name AddTimestamp = new Name("AddTimestamp");
		public final Name ThrottleErrorMessages = new Name("ThrottleErrorMessages");
		public final Name StartControlPort = new Name("StartControlPort");
		public final Name StartEventPort = new Name("StartEventPort");
		public final Name PassThroughDataToEventPort = new Name("PassThroughDataToEventPort");
		public final Name LogLevel = new Name("logLevel");
	}
	
	// Collects the values of all public Name fields of the given instance via reflection.
	private static List<Name> getProps(Names props) {
		List<Name> propNames = new ArrayList<Name>();
		// getClass yields the runtime subclass, so the scan sees that subclass's public fields,
		// including any inherited public ones.
		Field[] fields = props.getClass().getFields();
		for(Field f : fields){
			// Filters by declared field type, so fields declared as Name are kept and public
			// fields of other types are ignored.
			if (Name.class.isAssignableFrom(f.getType())) {
				try {
					// Reads the value from this particular instance, because the Name fields are
					// instance fields that are initialised when the subclass is constructed.
					propNames.add((Name) f.get(props));
				} catch (IllegalArgumentException e) {
					// Passed through unchanged because it is already unchecked.
					throw e;
				} catch (IllegalAccessException e) {
					// The checked access failure is wrapped so that the public getters need no
					// throws clause.
					throw new RuntimeException(e);
				}
			}
		}
		return propNames;
	}
}
