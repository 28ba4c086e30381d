/*
 * Runs a leaf command: it finds the subclass's public execute method, fills its parameters from
 * the Arguments through pullParameters, calls validate and invokes it. Parameters marked
 * Configures are tied to named properties of the command, written when a token supplies them and
 * read back when they are left out. Reflection failures become the project's exception types.
 */
package com.sencha.cli;

import com.sencha.cli.annotations.Configures;
import com.sencha.command.SenchaVersionManager;
import com.sencha.exceptions.BasicException;
import com.sencha.exceptions.ExArg;
import com.sencha.exceptions.ExDenied;
import com.sencha.exceptions.ExNotFound;
import com.sencha.logging.SenchaConsoleHandler;
import com.sencha.logging.SenchaLogManager;
import com.sencha.util.Converter;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.slf4j.Logger;

public abstract class Command extends AbstractCommand {
	private static final Logger _logger = SenchaLogManager.getLogger();

	@Override
	public void dispatch (final Arguments arguments) {
		this.configure(arguments);

		final Method[] methods = this.getClass().getMethods();

		for (final Method method : methods) {
			// Command's own execute is skipped; the first other execute found is invoked and
			// dispatch returns.
			if (method.getName().equals("execute")
			    && method.getDeclaringClass() != Command.class) {
				final Object[] parameters = arguments.pullParameters(
				    method, new Arguments.ParameterObserver() {
					    @Override
					    public Object parameter (final int index,
					                             final Class type,
					                             final Annotation[] annotations,
					                             Object value,
					                             final boolean defaulted) {
						    for (final Annotation annotation : annotations) {
							    if (annotation instanceof Configures) {
								    final String name = ((Configures)annotation).value();
								    final Property prop = Command.this.getProperty(name);
								    // A defaulted value is replaced by the property's current
								    // value when there is a getter; a token's value is written
								    // into the property instead. Only the first Configures
								    // annotation is used.
								    if (defaulted) {
									    if (prop.getter != null) {
										    value = prop.get();
										    value = Converter.convert(value, type);
									    }
								    } else {
									    prop.set(value);
								    }
								    break;
							    }
						    }

						    return value;
					    }
				    });

				// Runs after every Configures property has been set from the tokens.
				this.validate();

				try {
					method.invoke(this, parameters);
				} catch (final SenchaVersionManager.IncompatibleException exception) {
					throw exception;
				} catch (final IllegalAccessException exception) {
					throw new ExDenied(exception).raise();
				} catch (final IllegalArgumentException exception) {
					throw new ExArg(exception).raise();
				} catch (final InvocationTargetException exception) {
					// Logged here only when the active handler is not SenchaConsoleHandler; with
					// debug or trace on, the full stringified exception replaces the message.
					try {
						if (!SenchaConsoleHandler.class.getCanonicalName()
						         .equals(
						             SenchaLogManager.HandlerClass.getCanonicalName())) {
							final String text =
							    (Command._logger.isDebugEnabled()
							     || Command._logger.isTraceEnabled())
							    ? BasicException.stringify(exception)
							    : exception.getMessage();
							Command._logger.error("InvocationTargetException: " + text);
						}
						final Throwable cause = exception.getCause();
						// Throw back IncompatibleException
						if (cause != null
						    && cause instanceof SenchaVersionManager.IncompatibleException) {
							throw (SenchaVersionManager.IncompatibleException)cause;
						} else {
							throw BasicException.wrap(cause).raise();
						}
					} catch (final Exception e) {
						throw BasicException.wrap(e).raise();
					}
				}
				return;
			}
		}

		throw new ExNotFound(
		    "{0} has no 'execute' method", this.getClass().getName()).raise();
	}

	/**
	 * Runs only when no subclass declares an execute method of its own.
	 */
	public void execute () throws Exception {
		throw new ExNotFound(
		    "{0} has no 'execute' method", this.getClass().getName()).raise();
	}
}
