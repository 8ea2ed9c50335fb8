package com.meldaria.util;

/**
 * Utilitários para manipulação de strings.
 */
public class StringUtils {

	/**
	 * Substitui, no próprio buffer, as ocorrências de <code>from</code> por
	 * <code>to</code>: todas quando <code>all</code> é verdadeiro, só a
	 * primeira quando é falso.
	 */
	public static void replaceString(String from, String to, StringBuffer buf,
			boolean all) {
		int i = buf.indexOf(from);
		while (i > -1) {
			buf.replace(i, i + from.length(), to);
			// Searching resumes after the inserted text, so a replacement containing from is never
			// matched again.
			i = all ? buf.indexOf(from, i + to.length()) : -1;
		}
	}
}
