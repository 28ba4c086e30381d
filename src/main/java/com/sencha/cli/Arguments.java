/*
 * Holds command-line tokens in a list with a read cursor, so callers can peek, pull and step back
 * through them in order. Tokens enter through push, which trims them, drops blank ones and expands
 * '@file' tokens into one token per file line. The words 'and' and 'then' separate commands:
 * more() stops at them, and pullParameters relies on more(), so a command takes tokens only up to
 * the next conjunction. pullConjunction then steps over the separator for the dispatcher, which
 * decides whether to carry on.
 */
package com.sencha.cli;

import com.sencha.cli.annotations.Configures;
import com.sencha.cli.annotations.Default;
import com.sencha.exceptions.ExArg;
import com.sencha.exceptions.ExState;
import com.sencha.logging.SenchaLogManager;
import com.sencha.util.Converter;
import com.sencha.util.FileUtil;
import com.sencha.util.RegexUtil;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;

/**
 * Encapsulates a collection of strings to enable pulling them in a
 * structured manner.
 *
 * Used for supplying the list of tokens in a command line.
 */
public final class Arguments {
	public Arguments (final String... arguments) {
		this.push(arguments);
	}

	/**
	 * Full, case-insensitive match, so 'AND' counts and 'android' does not; false at the end.
	 */
	public boolean atAnd () {
		final String argument = this.peek();
		return argument != null
		    && Arguments._andConjunctionRegex.matcher(argument).matches();
	}

	public boolean atThen () {
		final String argument = this.peek();
		return argument != null
		    && Arguments._thenConjunctionRegex.matcher(argument).matches();
	}

	/**
	 * Indicates whether or not the current pull position is at the end of the
	 * arguments or not.
	 */
	public boolean atEnd () {
		return this._pos == this._arguments.size();
	}

	public int getRemainingCount () {
		return this._arguments.size() - this._pos;
	}

	/**
	 * Determines if there are more arguments, and if the most immediate argument
	 * is not a conjunction ("and" or "then").
	 */
	public boolean more () {
		final String argument = this.peek();
		return argument != null
		    && !Arguments._conjunctionRegex.matcher(argument).matches();
	}

	/**
	 * A null message falls back to a generic text; at the end the cursor does not move.
	 */
	public String mustPull (String message) {
		String value = this.pull();
		if (value == null) {
			if (message == null) {
				message = "Missing required argument";
			}
			throw new ExArg(message).raise();
		}
		return value;
	}

	public String mustPull () {
		return mustPull(null);
	}

	public String peek () {
		return this.peek(0);
	}

	/**
	 * Offsets count from the cursor; reads past the end give null instead of throwing.
	 */
	public String peek (final int offset) {
		final int index = this._pos + offset;
		if (index < this._arguments.size()) {
			return this._arguments.get(index);
		} else {
			return null;
		}
	}

	public String pull () {
		if (this._pos == this._arguments.size()) {
			return null;
		}
		final String value = this._arguments.get(this._pos++);
		return value;
	}

	/**
	 * With all set, skips every consecutive 'and'/'then' and reports whether there was one.
	 * Otherwise skips only 'and' tokens and returns false if there were none or a 'then' follows
	 * them. Example: for 'and then x' with all false, 'and' is consumed, false is returned and the
	 * cursor rests on 'then' for an outer caller with all set.
	 */
	public boolean pullConjunction (final boolean all) {
		if (all) {
			if (!this.atThen() && !this.atAnd()) {
				return false;
			}
			while (this.atThen() || this.atAnd()) {
				this._pos += 1;
			}
		} else {
			if (!this.atAnd()) {
				return false;
			}
			while (this.atAnd()) {
				this._pos += 1;
			}
			if (this.atThen()) {
				return false;
			}
		}
		return true;
	}

	public Object[] pullParameters (final Method method) {
		return this.pullParameters(method, null);
	}

	/**
	 * Fills parameters in three stages: tokens up to the next conjunction, then annotation
	 * defaults for the rest, then all remaining non-conjunction tokens into the varargs array.
	 * Each value the observer returns replaces the converted one. Example: for (a, b) with b
	 * carrying Default and tokens 'foo and bar', a is 'foo', b is defaulted and the cursor stops
	 * on 'and'.
	 */
	public Object[] pullParameters (
	    final Method method, final Arguments.ParameterObserver observer) {
		final ArrayList<Object> parameters = new ArrayList<>();
		final Class[] paramTypes = method.getParameterTypes();
		final Annotation[][] paramAnnotations = method.getParameterAnnotations();

		int numArgs = paramTypes.length;
		ArrayList<Object> varArgs = null;

		// The varargs parameter is filled from the leftover tokens, so it is left out of the
		// positional count.
		if (method.isVarArgs()) {
			numArgs -= 1;
			varArgs = new ArrayList<Object>();
		}

		int index = 0;
		while ((index < numArgs) && this.more()) {
			Object arg = this.pull();
			arg = Converter.convert(arg, paramTypes[index]);
			if (observer != null) {
				arg = observer.parameter(
				    index, paramTypes[index], paramAnnotations[index], arg, false);
			}
			parameters.add(arg);
			index += 1;
		}

		// A parameter with no token is accepted only if it carries Default or Configures; the
		// first one without either fails the call.
		while (index < numArgs) {
			if (this.handleMissingArgument(
			        paramAnnotations[index], index, paramTypes[index], observer,
			        parameters)) {
				index += 1;
				continue;
			}

			throw new ExArg("Requires {0}", Arguments.getRequiredArgumentCount(
			                                    paramAnnotations)).raise();
		}

		// Each token is converted to the component type, then the collected Object[] is converted
		// to the real array type.
		if (varArgs != null) {
			final Class type = paramTypes[numArgs].getComponentType();
			while (this.more()) {
				Object arg = this.pull();
				arg = Converter.convert(arg, type);
				if (observer != null) {
					arg = observer.parameter(
					    numArgs, type, paramAnnotations[numArgs], arg, false);
				}
				varArgs.add(arg);
			}

			parameters.add(
			    Converter.convert(varArgs.toArray(), paramTypes[numArgs]));
		} else if (this.more()) {
			if (paramTypes.length == 1) {
				throw new ExArg("Only expected 1 parameter").raise();
			} else {
				throw new ExArg(
				    "Expected " + paramTypes.length + " parameters").raise();
			}
		}

		return parameters.toArray();
	}

	public Arguments push (final String... args) {
		for (String arg : args) {
			if (arg != null && arg.trim().length() != 0) {
				if (arg.charAt(0) == '@' && arg.length() > 1) {
					Arguments._logger.debug("found match for '@'");
					arg = arg.substring(1);
					if (arg.charAt(0) != '@') {
						Arguments._logger.debug("reading file '{}'", arg);

						final String[] lines = FileUtil.readFileLines(arg);
						Arguments._logger.debug("read {} lines", lines.length);

						for (String line : lines) {
							Arguments._logger.debug("checking line '{}'", line);

							final Matcher matcher =
							    Arguments._hashLineRegex.matcher(line);
							if (matcher.matches()) {
								// Comment lines are skipped; "##" escapes a literal '#'
								line = matcher.group(1);
								// group(1) is the text after the first '#', so '  ##x' pushes '#x'
								// while '# note' or a bare '#' is dropped.
								if (!line.isEmpty() && line.charAt(0) == '#') {
									Arguments._logger.debug("pushing line '{}'", line);
									this.push(line);
								}
							} else {
								Arguments._logger.debug("pushing line '{}'", line);
								this.push(line);
							}
						}

						continue;
					}
				}
				this._arguments.add(arg.trim());
			}
		}
		return this;
	}

	/**
	 * Also steps back over a conjunction that pullConjunction skipped.
	 */
	public void unpull () {
		if (this._pos > 0) {
			this._pos -= 1;
		} else {
			throw new ExState("Cannot unpull at start of arguments").raise();
		}
	}

	@Override
	public String toString () {
		final StringBuilder buffer = new StringBuilder();
		boolean first = true;
		for (int i = this._pos, n = this._arguments.size(); i < n; ++i) {
			if (first) {
				first = false;
			} else {
				buffer.append(' ');
			}
			buffer.append(this._arguments.get(i));
		}
		return buffer.toString();
	}

	/**
	 * The first Default or Configures annotation decides: Default supplies its value, Configures
	 * supplies null for the observer to replace. The value is converted, passed to the observer
	 * with defaulted set, then appended. Returns false, adding nothing, when neither is present.
	 */
	private boolean handleMissingArgument (
	    final Annotation[] annotations, final int index, final Class type,
	    final ParameterObserver observer, final ArrayList<Object> parameters) {
		boolean found = false;
		Object value = null;

		if (annotations != null) {
			for (final Annotation annotation : annotations) {
				if (annotation instanceof Default) {
					found = true;
					final Default dflt = (Default)annotation;
					value = dflt.value();
				} else if (annotation instanceof Configures) {
					found = true;
				}

				if (found) {
					value = Converter.convert(value, type);
					if (observer != null) {
						value = observer.parameter(
						    index, type, annotations, value, true);
					}
					parameters.add(value);
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Subtracts only trailing Default or Configures parameters, e.g. (a, b with Default, c with
	 * Configures) gives '1 parameter'.
	 */
	private static String getRequiredArgumentCount (
	    final Annotation[][] parameterAnnotations) {
		final int length = parameterAnnotations.length;
		int required = length;
		while (required > 0) {
			boolean optional = false;
			for (final Annotation annotation : parameterAnnotations[required - 1]) {
				if ((annotation instanceof Default)
				    || (annotation instanceof Configures)) {
					optional = true;
					break;
				}
			}
			if (optional) {
				required -= 1;
			} else {
				break;
			}
		}

		if (required == 1) {
			return "1 parameter";
		} else {
			return required + " parameters";
		}
	}

	private static Pattern newRegex (final String regex) {
		return RegexUtil.getInstance().get(
		    "^" + regex + "$", Pattern.CASE_INSENSITIVE);
	}

	private static final Pattern _hashLineRegex =
	    Arguments.newRegex("^\\s*#(.*)$");

	private static final Logger _logger = SenchaLogManager.getLogger();

	private static final Pattern _andConjunctionRegex =
	    Pattern.compile("and", Pattern.CASE_INSENSITIVE);
	private static final Pattern _conjunctionRegex =
	    Pattern.compile("and|then", Pattern.CASE_INSENSITIVE);
	private static final Pattern _thenConjunctionRegex =
	    Pattern.compile("then", Pattern.CASE_INSENSITIVE);

	private final ArrayList<String> _arguments = new ArrayList<>();
	/**
	 * Index of the next token to pull; equal to the list size at the end.
	 */
	private int _pos;

	/**
	 * defaulted is true when the value came from an annotation rather than a token.
	 */
	public interface ParameterObserver {
		public Object parameter (final int index,
		                         final Class type,
		                         final Annotation[] annotations,
		                         final Object value,
		                         final boolean defaulted);
	}
}
