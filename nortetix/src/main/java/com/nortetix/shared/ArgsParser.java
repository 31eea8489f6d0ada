package com.nortetix.shared;

import com.nortetix.data.BasicTypeConverter;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.jetbrains.annotations.Nullable;

/**
 * Utility class designed to make it as painless as possible to implement command-line args parsing for your classes.
 * It encourages entirely declarative configuration of the acceptable args. Here is an example with the args <tt>-a hello
 * world</tt>:
 * <pre>
 * public class Example {
 *
 *     &#64;Arg(shortFlag = "-a")
 *     static String a;
 *
 *     &#64;Arg(helpText = "b_field")
 *     static String b;
 *
 *     public static void main(String[] args) {
 *         String[] remainders = new ArgsParser().parse(Example.class, args);
 *         // a would be "hello" and b would be "world"'
 *     }
 *
 * }
 * </pre>
 */
public class ArgsParser {

	private static final Logger log = Logger.getLogger(ArgsParser.class.getName());

	/**
	 * These lists are filled by parse and are also read by exit to build the usage text.
	 */
	private final List<Field> requiredParams = new LinkedList<>();
	private final List<String> flaggedParams = new ArrayList<>();
	private final List<Field> varParams = new LinkedList<>();
	private boolean exitOnFailure = true;
	private boolean ignoreUnknownParams;

	/**
	 * If set to true, then if any arguments fail to be parsed, those failures will result in the parse operation failing
	 * and the entire program exiting. If set to false, any failures to parse should instead result in an
	 * ArgParsingException being thrown. Default is true.
	 *
	 * @param exitOnFailure whether or not to exit the program upon an argument parsing failure
	 * @return this, for chaining calls
	 */
	public ArgsParser setExitOnFailure(boolean exitOnFailure) {
		this.exitOnFailure = exitOnFailure;
		return this;
	}

	/**
	 * If set to true, args which cannot be matched to an @Arg field are returned from parse instead of causing a failure.
	 *
	 * @param ignoreUnknownParams whether or not to return unknown args
	 * @return this, for chaining calls
	 */
	public ArgsParser setIgnoreUnknownParams(boolean ignoreUnknownParams) {
		this.ignoreUnknownParams = ignoreUnknownParams;
		return this;
	}

	/**
	 * Uses introspection to map values from <tt>args</tt> into the static fields on <tt>whichClass</tt> which have been
	 * marked with the {@link Arg} annotation. This is useful for parsing values from static configurations. For
	 * non-static configurations, use the overloaded method {@link #parse(Class, Object, String[])}.
	 *
	 * @param whichClass the Class to use for configuration/log
	 * @param args       the args
	 * @return any unknown args; those that are residuals which were not matched to any @Arg-annotated field. If the
	 * {@link #setIgnoreUnknownParams(boolean)} method is not called, this should always return an empty array.
	 */
	public String[] parse(Class<?> whichClass, String[] args) {
		return parse(whichClass, null, args);
	}

	/**
	 * Maps values from <tt>args</tt> into the @Arg-annotated fields of <tt>targetObject</tt>.
	 *
	 * @param targetObject the object whose non-static fields will be set/configured using the given args
	 * @param args         the arguments
	 * @return any unknown (i.e. irrelevant/ignored) args; always an empty array unless setIgnoreUnknownParams=true
	 */
	public String[] parse(Object targetObject, String[] args) {
		return parse(targetObject.getClass(), targetObject, args);
	}

	/**
	 * @param whichClass   which Class to use for configuration. If this method is being used to configure
	 *                     non-static fields of a particular object instance, targetObject should be non-null
	 *                     and this param should be <tt>targetObject.getClass()</tt>. This param should be
	 *                     free to be set to super-classes of targetObject so that inheritance works.
	 * @param targetObject object to be configured; its non-static fields will have their values set. Can be
	 *                     null, but if so, any non-static fields encountered will trigger an exception.
	 * @param args         Probably provided from the <tt>public static void main(String[] args)</tt> method,
	 *                     but obviously can be anything.
	 * @return All unknown fields are passed back to the caller as a String array. Such fields are those which did not
	 * match any of the @Arg fields.
	 */
	public String[] parse(Class<?> whichClass, Object targetObject, String[] args) {

		try {

			Map<String, Field> flagToField = new LinkedHashMap<>();
			Map<String, String> lowercaseFlagToFlag = new LinkedHashMap<>();
			Field[] fields = whichClass.getDeclaredFields();

			for (Field field : fields) {

				final Arg arg = field.getAnnotation(Arg.class);
				if (arg != null) {
					// A field with neither flag is positional. Required ones are filled first, in
					// the order they are collected, and the rest are filled as variable params.
					if (StringUtils.isEmpty(arg.shortFlag()) && StringUtils.isEmpty(arg.longFlag())) {
						if (arg.required()) {
							requiredParams.add(field);
						} else {
							varParams.add(field); // the order that they're added is the order returned by getDeclaredFields()
						}
					} else {
						boolean isBoolean = field.getType() == Boolean.class || field.getType() == boolean.class;
						// Builds the usage entry. The long flag is preferred, and non-boolean
						// fields show their name as the value: "[--name name]", but a boolean
						// gives "[--verbose]".
						flaggedParams.add("[" + (StringUtils.isEmpty(arg.longFlag()) ? arg.shortFlag() : arg.longFlag()) +
								(isBoolean ? "" : " " + field.getName()) + "]");
						if (!StringUtils.isEmpty(arg.shortFlag())) {
							flagToField.put(arg.shortFlag(), field);
							// This maps a lowercased flag to its exact spelling so that a case
							// mismatch can suggest the correct flag instead of being treated as a
							// positional arg.
							lowercaseFlagToFlag.put(arg.shortFlag().toLowerCase(), arg.shortFlag());
						}
						if (!StringUtils.isEmpty(arg.longFlag())) {
							flagToField.put(arg.longFlag(), field);
							lowercaseFlagToFlag.put(arg.longFlag().toLowerCase(), arg.longFlag());
						}
					}
				}

			}

			Field currentFlagField = null;

			try {
				final List<Field> requiredParamsCopy = new ArrayList<>(requiredParams); // do this copy operations so that we don't alter the original
				final List<Field> varParamsCopy = new ArrayList<>(varParams);

				Field currentOptionalParam = null;
				List<String> varArgValues = new ArrayList<>();
				// "--help" is honoured only when it is the sole arg; exit(null) then shows usage
				// with no error message.
				if (args.length == 1 && "--help".equalsIgnoreCase(args[0])) {
					exit(null);
				}
				List<String> result = new ArrayList<>();
				for (int n = 0; n < args.length; n++) {
					// Branch order sets precedence: exact flag, then case-mismatched flag, then
					// required positionals in order, then variable params, then unknowns.
					String arg = args[n];
					if (flagToField.containsKey(arg)) {

						currentFlagField = flagToField.get(arg);
						Class<?> targetType = currentFlagField.getType();
						// Boolean flags take no value; their presence alone sets true.
						if (targetType == Boolean.class || targetType == boolean.class) {
							setConvertedValue(currentFlagField, targetObject, true);
						} else {
							// The value is the next arg. If the flag is last, args[n] throws, and
							// the catch below reports that the flag has no value.
							n++; // consume the next arg
							setRawValue(currentFlagField, targetObject, args[n]);
						}

					} else if (lowercaseFlagToFlag.containsKey(arg.toLowerCase())) {

						// Perhaps they spelled the field wrong or something!
						exit("Argument flag '" + arg + "' is invalid. Argument flags are case-sensitive, did you mean '" + lowercaseFlagToFlag.get(arg.toLowerCase()) + "'?");

					} else if (!requiredParamsCopy.isEmpty()) {

						// This must be a required parameters, so consume it
						Field field = requiredParamsCopy.remove(0);
						setRawValue(field, targetObject, arg);

					} else if (!varParamsCopy.isEmpty() || currentOptionalParam != null) {

						// This must be a variable # of parameters, so consume it
						if (!varParamsCopy.isEmpty()) {
							currentOptionalParam = varParamsCopy.remove(0);
						}
						// the last optional param collects all remaining values
						if (varParamsCopy.isEmpty()) {
							varArgValues.add(args[n]);
						} else {
							setRawValue(currentOptionalParam, targetObject, args[n]);
						}

					} else {
						// This must be a mistaken argument or out of range
						if (ignoreUnknownParams) {
							result.add(arg);
						} else {
							exit("Too many parameters were supplied");
						}
					}
				}

				// Missing required params are detected only after every arg has been consumed.
				if (!requiredParamsCopy.isEmpty()) {
					exit("Missing required parameters for class " + whichClass.getName() + ": " + requiredParamsCopy.stream().map(Field::getName).toList());
				}

				// only the last optional param collects values; fewer args leave it unset
				if (!varArgValues.isEmpty()) {
					setRawValue(currentOptionalParam, targetObject, varArgValues);
				}

				// This is non-empty only when unknown params are ignored rather than rejected.
				return result.toArray(new String[0]);

			} catch (ArrayIndexOutOfBoundsException e) {
				// Probably index out of range, so exit
				if (currentFlagField == null) {
					exit("Mismatch between expected and actual parameters");
				} else {
					exit("No value specified for " + currentFlagField.getName());
				}
				// We shouldn't get here
				return null;
			}

		} catch (Throwable t) {
			// The failure is logged with the full args list and then rethrown unchanged.
			log.log(Level.SEVERE, "Could parse args " + Arrays.asList(args), t);
			throw t;
		}

	}

	/**
	 * Optional configuration text to be displayed upon failure to parse provided arguments. If null (which is the
	 * default), then the current algorithm will just use the provided @Arg annotations to create a prototype of what the
	 * command line arg string should look like.
	 *
	 * @return the entire help text, or null to use the current algorithm. The algorithm will simply string together all
	 * of the flaggedFields, the name or help text of the parameters, and the names of the optional parameters.
	 */
	protected String getHelpText() {
		return null;
	}

	private void setRawValue(Field field, Object targetObject, String argValue) {
		// For a collection field, each value is converted to String and appended to the collection
		// the field already holds.
		boolean isCollection = Collection.class.isAssignableFrom(field.getType());
		if (isCollection) {
			addConvertedValue(field, targetObject, BasicTypeConverter.convertObjectToClass(argValue, true, String.class)); // always use string
		} else {
			setConvertedValue(field, targetObject, BasicTypeConverter.convertObjectToClass(argValue, true, field.getType()));
		}
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	private void setRawValue(Field field, Object targetObject, List<String> argValues) {
		if (field.getType().isArray()) {
			// convert to a native array of the appropriate type
			Class<?> arrayType = field.getType().getComponentType();
			Object convertedArray = Array.newInstance(arrayType, argValues.size());
			for (int i = 0; i < argValues.size(); i++) {
				Array.set(convertedArray, i, BasicTypeConverter.convertObjectToClass(argValues.get(i), true, arrayType));
			}
			setConvertedValue(field, targetObject, convertedArray);
		} else if (Collection.class.isAssignableFrom(field.getType())) {
			// convert to a collection of the appropriate type
			List<?> convertedList = argValues.stream()
				.map(argValue -> BasicTypeConverter.convertObjectToClass(argValue, true, String.class))
				.collect(Collectors.toList());
			setConvertedValue(field, targetObject, convertedList);
		} else {
			// A plain field at the end of the variable params accepts exactly one value.
			if (argValues.size() != 1) {
				throw new IllegalStateException("No values supplied for field: " + field);
			} else {
				setRawValue(field, targetObject, argValues.get(0));
			}
		}
	}

	private void setConvertedValue(Field field, Object targetObject, Object convertedValue) {
		// A static field can be set with a null target; a non-static field needs an instance.
		if (targetObject == null && !Modifier.isStatic(field.getModifiers())) {
			throw new IllegalArgumentException("No target object was provided for " +
				"non-static field '" + field.getName() + "' in class '" + field.getDeclaringClass().getName() + "'. " +
				"Either make the field static, or pass in a target object to operate on.");
		}
		try {
			field.set(targetObject, convertedValue);
		} catch (IllegalAccessException e) {
			// Perhaps an easy fix: we can fully open up the field via setAccessible(true)
			field.setAccessible(true);
			try {
				field.set(targetObject, convertedValue);
			} catch (IllegalAccessException illegalAccessException) {
				// this isn't something that we should expect to happen
				throw new IllegalStateException("The args could not be set for " + targetObject + " because the field " + field + " is not accessible / writeable");
			}
		}
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	private void addConvertedValue(Field field, Object targetObject, String convertedValue) {
		if (targetObject == null && !Modifier.isStatic(field.getModifiers())) {
			throw new IllegalArgumentException("No target object was provided for " +
				"non-static field '" + field.getName() + "' in class '" + field.getDeclaringClass().getName() + "'. " +
				"Either make the field static, or pass in a target object to operate on.");
		}
		try {
			Collection<String> collection = (Collection<String>)field.get(targetObject);
			collection.add(convertedValue);
		} catch (IllegalAccessException e) {
			// Perhaps an easy fix: we can fully open up the field via setAccessible(true)
			field.setAccessible(true);
			try {
				((Collection<String>)field.get(targetObject)).add(convertedValue);
			} catch (IllegalAccessException illegalAccessException) {
				// this isn't something that we should expect to happen
				throw new IllegalStateException("The args could not be set for " + targetObject + " because the field " + field + " is not accessible / writeable");
			}
		}
	}

	public void exit(@Nullable String message) {

		// A non-null getHelpText replaces the generated usage. Otherwise the usage lists flagged
		// params, then required params (help text or field name), then variable params, where a
		// trailing array or collection is shown as "[name...]".
		String overallHelpText = getHelpText();
		String usageMessage;
		if (overallHelpText == null) {
			String[] usageSections = new String[3];
			usageSections[0] = StringUtils.join(flaggedParams, " ");
			usageSections[1] = StringUtils.join(requiredParams.stream().map(field -> {
				String helpText = field.getAnnotation(Arg.class).helpText();
				return StringUtils.isEmpty(helpText) ? field.getName() : helpText;
			}), " ");

			StringBuilder sb = new StringBuilder();
			String delim = "";
			for (int n = 0; n < varParams.size(); n++) {
				Field field = varParams.get(n);
				sb.append(delim).append("[").append(field.getName());
				delim = " ";
				if (n + 1 == varParams.size() && (field.getType().isArray() || Collection.class.isAssignableFrom(field.getType()))) {
					sb.append("...]");
				} else {
					sb.append("]");
				}
			}
			usageSections[2] = sb.toString();
			usageMessage = "Usage: " + StringUtils.join(usageSections, " ");
		} else {
			usageMessage = overallHelpText;
		}

		// When exitOnFailure is true, usage and message go to stderr and the JVM exits with status
		// 1; otherwise ArgParsingException carries both.
		if (exitOnFailure) {
			System.err.println(usageMessage);
			if (message != null) {
				System.err.println(message);
			}
			System.exit(1);
		} else {
			throw new ArgParsingException(message, usageMessage);
		}
	}

}
