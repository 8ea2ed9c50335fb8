package com.meldaria.util;

import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * Localiza recursos publicados no JNDI.
 */
public class ServiceLocator {

	/**
	 * Procura o nome no JNDI e retorna o objeto encontrado, como o tipo dado.
	 */
	public static Object getHome(String name, Class type)
			throws NamingException {
		InitialContext ctx = new InitialContext();
		try {
			// An object of another type throws ClassCastException, and the context still closes.
			return type.cast(ctx.lookup(name));
		} finally {
			ctx.close();
		}
	}
}
