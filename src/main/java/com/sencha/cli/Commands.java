/*
 * Groups named sub-commands and dispatches tokens to them. The constructor registers a factory for
 * each declared method returning an AbstractCommand, and addCommand(s) or extendCommands can add
 * more. dispatch pulls a name, creates the command through its factory, lets it take its arguments
 * and destroys it, repeating while a conjunction follows.
 */
package com.sencha.cli;

import com.sencha.cli.annotations.Alias;
import com.sencha.exceptions.BasicException;
import com.sencha.exceptions.ExArg;
import com.sencha.exceptions.ExDenied;
import com.sencha.exceptions.ExNotFound;
import com.sencha.logging.SenchaLogManager;
import com.sencha.util.NamedObject;
import com.sencha.util.StringUtil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;

public abstract class Commands extends AbstractCommand {
	@Override
	public void dispatch (final Arguments arguments) {
		// Only the top group continues across 'then'; nested groups continue on 'and' and leave
		// 'then' for the root. E.g. 'app build and refresh then x' runs build and refresh in
		// 'app', then x at the root.
		final boolean all = this.getParent() == null;
		boolean first = true;

		do {
			this.configure(arguments);

			final String token = arguments.pull();
			if (token == null) {
				new HelpCommand().attach(this, "help").dispatch(arguments);
			} else {
				final AbstractCommand command = this.findCommand(token);
				if (command == null) {
					throw new ExArg("Unknown command: '{0}'", token);
				}
				try {
					command.dispatch(arguments);
				} finally {
					// destroy runs even when the command throws.
					command.destroy();
				}
			}

			first = false;
		} while (arguments.pullConjunction(all));
	}

	public CommandFactory findCmd (final String name, final boolean throwOnDuplicate) {
		return NamedObject.lookup(this.commands(), name, throwOnDuplicate);
	}

	public CommandFactory findCmd (final String name) {
		return this.findCmd(name, true);
	}

	/**
	 * Throws ExNotFound rather than returning null when no factory matches.
	 */
	public AbstractCommand findCommand (final String name) {
		final CommandFactory info = this.findCmd(name);
		if (info == null) {
			throw new ExNotFound(
			    StringUtil.formatString("No such property : '%s'", name))
			    .raise();
		} else {
			final AbstractCommand instance = info.create(this);
			return instance;
		}
	}

	public static class Cmd extends CommandFactory {
		public Cmd (final String name, final Method method) {
			super(name);
			this._method = method;

			// Docs come from the factory method when it has any, else from its declared return
			// type.
			if (!this.setDocs(this.getMethod())) {
				this.setDocs(this.getType());
			}

			if (!this.setDocGroup(this.getMethod())) {
				this.setDocGroup(this.getType());
			}

			if (!this.setDocGroupDescr(this.getMethod())) {
				this.setDocGroupDescr(this.getType());
			}
		}

		/**
		 * Calls the no-argument factory method on the parent and attaches the result under this
		 * name. An exception from inside the method is mapped by type: access errors to ExDenied,
		 * argument errors to ExArg, others to BasicException.
		 */
		public AbstractCommand create (final Commands parent) {
			try {
				final AbstractCommand ret =
				    (AbstractCommand)this._method.invoke(parent);
				ret.attach(parent, this.getName());
				return ret;
			} catch (final InvocationTargetException e) {
				try {
					throw e.getCause();
				} catch (final IllegalAccessException exception) {
					Commands._logger.debug("{}", exception.getClass().getName());
					throw new ExDenied(exception).raise().raise();
				} catch (final IllegalArgumentException exception) {
					Commands._logger.debug("{}", exception.getClass().getName());
					throw new ExArg(exception).raise().raise();
				} catch (final Throwable exception) {
					Commands._logger.debug("{}", exception.getClass().getName());
					throw new BasicException(exception).raise();
				}
			} catch (final IllegalAccessException exception) {
				Commands._logger.debug("{}", exception.getClass().getName());
				throw new ExDenied(exception).raise().raise();
			}
		}

		public final Method getMethod () {
			return this._method;
		}

		public final Class getType () {
			return this._method.getReturnType();
		}

		private final Method _method;
	}

	/**
	 * Returns the backing list itself, so changes to it affect lookups. The first call hands
	 * this group to extendCommands.
	 */
	public List<CommandFactory> commands () {
		// The flag is set first, so calling commands() during the extension returns the list
		// instead of recursing.
		if (!this._extended) {
			this._extended = true;
			this.extendCommands(this);
		}
		return this._commands;
	}

	public void addCommands (final CommandFactory... factories) {
		for (final CommandFactory factory : factories) {
			this._commands.add(factory);
		}
	}

	/**
	 * Adds a command created through the no-arg constructor of cls.
	 */
	public void addCommand (final String name,
	                        final Class<? extends AbstractCommand> cls) {
		this.addCommands(new CommandFactory(name) {
			{
				this.setDocs(cls);
				this.setDocGroup(cls);
				this.setDocGroupDescr(cls);
			}

			@Override
			public AbstractCommand create (final Commands parent) {
				// InvocationTargetException is caught before its supertype so a constructor's own
				// exception is wrapped as the cause; other failures, such as no no-arg
				// constructor, become ExDenied.
				try {
					return cls.getDeclaredConstructor().newInstance()
					    .attach(parent, this.getName());
				} catch (final InvocationTargetException exception) {
					throw BasicException.wrap(exception.getCause()).raise();
				} catch (final ReflectiveOperationException exception) {
					throw new ExDenied(exception).raise();
				}
			}

			@Override
			public Class getType () {
				return cls;
			}
		});
	}

	/**
	 * Lets extensions add to a group, called once per group before its commands are first
	 * used. The default hands the group on to the parent, so the root sees every group.
	 */
	protected void extendCommands (final Commands commands) {
		if (this.getParent() != null) {
			this.getParent().extendCommands(commands);
		}
	}

	protected Commands () {
		// getDeclaredMethods skips inherited methods. The name comes from Alias, else from a
		// createXxx name with 'create' removed and dashified; other names are skipped.
		final Method[] methods = this.getClass().getDeclaredMethods();
		for (final Method method : methods) {
			final Class retType = method.getReturnType();
			if (AbstractCommand.class.isAssignableFrom(retType)) {
				final Alias nameAnnotation = method.getAnnotation(Alias.class);
				String name;
				if (nameAnnotation != null) {
					name = nameAnnotation.value();
				} else {
					final Matcher matcher =
					    Commands._methodRegex.matcher(method.getName());
					if (matcher.matches()) {
						name = matcher.group(1);
						name = StringUtil.dashify(name);
					} else {
						continue;
					}
				}
				this._commands.add(new Cmd(name, method));
			}
		}
	}

	private static final Logger _logger = SenchaLogManager.getLogger();

	/**
	 * Requires an uppercase letter after 'create', so 'create' alone or 'createapp' does not
	 * match.
	 */
	private static final Pattern _methodRegex =
	    Pattern.compile("^create([A-Z][a-zA-Z0-9]*)$");

	private final List<CommandFactory> _commands = new ArrayList<>();
	private boolean _extended;
}
