package br.com.meldaria.report;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.data.JRMapCollectionDataSource;

/**
 * Exemplo de uso: gera um PDF com as linhas de um JRDataSource e um
 * sub-relatório, no arquivo dado como argumento.
 */
@SuppressWarnings("unchecked")
public class Example {

	public static void main(String[] args) throws Exception {
		// This path is relative to the working directory, and the result of mkdirs is ignored.
		File workDir = new File("target/exemplo");
		workDir.mkdirs();
		JasperFacade facade = new JasperFacade(workDir.getPath(), null);
		facade.setMainReportUrl(Example.class.getResource("/main.jrxml"));
		facade.addSubReportUrl(Example.class.getResource("/sub.jrxml"));
		// STATIC is set once on the facade; TITLE goes with each build call.
		facade.setStaticParameter("STATIC", "Exemplo");
		facade.setJrDataSource(rows(new String[] { "Ana", "Bruno", "Carla" }));
		Map params = new HashMap();
		params.put("TITLE", "Clientes");
		// args[0] must name the output PDF; with no argument this throws
		// ArrayIndexOutOfBoundsException.
		FileOutputStream out = new FileOutputStream(args[0]);
		out.write(facade.buildPdf(params));
		out.close();
	}

	/**
	 * Um JRDataSource com uma linha por nome, no campo NAME.
	 */
	static JRDataSource rows(String[] names) {
		List rows = new ArrayList();
		for (int i = 0; i < names.length; i++) {
			Map row = new HashMap();
			row.put("NAME", names[i]);
			rows.add(row);
		}
		// Each map key is a field name, so the designs read $F{NAME}.
		return new JRMapCollectionDataSource(rows);
	}
}
