package com.meldaria.util;

import net.sf.jasperreports.engine.DefaultJasperReportsContext;
import net.sf.jasperreports.engine.design.JRJdtCompiler;

/**
 * Utilitários para o JasperReports.
 */
public class JasperReportsUtils {

	/**
	 * Retorna o compilador JDT do JasperReports, no contexto padrão.
	 */
	public static JRJdtCompiler getJRJdtCompiler() {
		// Builds a new compiler on every call; callers never share an instance.
		return new JRJdtCompiler(DefaultJasperReportsContext.getInstance());
	}
}
