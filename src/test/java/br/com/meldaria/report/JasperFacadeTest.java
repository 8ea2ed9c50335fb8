/*
 * Builds PDFs through JasperFacade from the main.jrxml and sub.jrxml resources and reads the text
 * of page one back with PdfTextExtractor to check the result. The design helper copies a resource
 * into the temporary folder, applying a text swap so that a test can edit a design. The facade
 * helper wires both designs to the temporary work directory and installs a compile listener that
 * appends to a list owned by the test. The cases cover static and call parameters, rows, subreport
 * compilation, recompilation after edits, background compilation, compile errors, FileSet checks,
 * JNDI DataSources and string replacement.
 */
package br.com.meldaria.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.meldaria.util.StringUtils;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.naming.InitialContext;
import javax.sql.DataSource;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.design.JasperDesign;

import org.h2.jdbcx.JdbcDataSource;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import stub.OracleDataSource;

@SuppressWarnings("unchecked")
public class JasperFacadeTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Only page 1 is read, so each assertion on this text assumes that the report fits on one
	 * page.
	 */
	static String text(byte[] pdf) throws Exception {
		return new PdfTextExtractor(new PdfReader(pdf)).getTextFromPage(1);
	}

	/** Uma cópia do design, com a troca dada, num arquivo temporário. */
	File design(String name, String from, String to) throws Exception {
		// The copy keeps the resource's name, so calling this again with the same name overwrites
		// the earlier copy in place; fileSetRecompilesAfterEdit depends on that.
		File f = new File(tmp.getRoot(), name);
		String xml = new String(Files.readAllBytes(new File(getClass()
				.getResource("/" + name).toURI()).toPath()), "UTF-8");
		Files.write(f.toPath(), xml.replace(from, to).getBytes("UTF-8"));
		return f;
	}

	JasperFacade facade(String dsName, final List compiled) {
		JasperFacade facade = new JasperFacade(tmp.getRoot().getPath(), dsName);
		facade.setMainReportUrl(getClass().getResource("/main.jrxml"));
		facade.addSubReportUrl(getClass().getResource("/sub.jrxml"));
		facade.setCompileListener(new JasperFacade.CompileListener() {
			// Each compile appends two entries, the design name and then the compiling thread, so
			// index 0 holds the first design name and index 2 the second.
			public void beforeCompile(JasperDesign design) {
				compiled.add(design.getName());
				compiled.add(Thread.currentThread());
			}
		});
		return facade;
	}

	@Test
	public void parametersAlone() throws Exception {
		JasperFacade facade = new JasperFacade(tmp.getRoot().getPath(), null);
		facade.setMainReportFile(design("main.jrxml", "", ""));
		facade.addSubReportFile(design("sub.jrxml", "", ""));
		facade.setStaticParameter("STATIC", "Estatico");
		Map params = new HashMap();
		params.put("TITLE", "Titulo");
		String text = text(facade.buildPdf(params));
		// Besides the two values, the text must contain the work directory path followed by the
		// platform separator.
		assertTrue(text, text.contains("Titulo Estatico "
				+ tmp.getRoot().getPath() + File.separator));
	}

	@Test
	public void rowsFromDataSource() throws Exception {
		final List built = new ArrayList();
		String text = text(facade(null, new ArrayList()).buildPdf(new HashMap(),
				new JasperFacade.BuildListener() {
					public void beforeBuild(JasperReport rep) {
						built.add(rep.getName());
					}
				}, Example.rows(new String[] { "Ana", "Bruno" })));
		assertTrue(text, text.contains("Ana") && text.contains("Bruno"));
		// The build listener fires once, for main only, and not for the subreport.
		assertEquals("[main]", built.toString());
	}

	@Test
	public void subReportCompiledToWorkDir() throws Exception {
		List compiled = new ArrayList();
		String text = text(facade(null, compiled).buildPdf(new HashMap()));
		assertTrue(text, text.contains("Texto do sub-relatorio"));
		// The compiled subreport must land in the directory passed to the facade, under the
		// design's name.
		assertTrue(new File(tmp.getRoot(), "sub.jasper").exists());
		assertEquals("main", compiled.get(0));
		assertEquals("sub", compiled.get(2));
	}

	@Test
	public void fileSetRecompilesAfterEdit() throws Exception {
		File main = design("main.jrxml", "", "");
		FileSet fs = new FileSet();
		fs.addFile(main);
		fs.addFile(design("sub.jrxml", "", ""));
		JasperFacade facade = new JasperFacade(tmp.getRoot().getPath(), null);
		facade.setFileSet(fs);
		assertFalse(text(facade.buildPdf(new HashMap())).contains("Editado"));
		// This overwrites the FileSet's own main file with a literal in place of the title
		// parameter.
		design("main.jrxml", "$P{TITLE} +", "\"Editado\" +");
		// The modification time is pushed 2 seconds forward, so a file system with coarse
		// timestamps still shows a change.
		main.setLastModified(main.lastModified() + 2000);
		assertTrue(text(facade.buildPdf(new HashMap())).contains("Editado"));
	}

	@Test(timeout = 60000)
	public void compileAtBackground() throws Exception {
		// Vector is used because the listener appends from the background thread while this thread
		// polls the list.
		List compiled = new Vector();
		JasperFacade facade = facade(null, compiled);
		facade.compileAtBackground();
		while (compiled.isEmpty()) {
			Thread.sleep(10);
		}
		((Thread) compiled.get(1)).join();
		assertNotSame(Thread.currentThread(), compiled.get(1));
		assertEquals(4, compiled.size());
		facade.buildPdf(new HashMap());
		// The count stays at 4, so building after the background compile triggers no new
		// compilation.
		assertEquals(4, compiled.size());
	}

	@Test
	public void replaceString() {
		StringBuffer all = new StringBuffer("ISNULL(a) + ISNULL(b)");
		StringUtils.replaceString("ISNULL(", "NVL(", all, true);
		assertEquals("NVL(a) + NVL(b)", all.toString());
		StringBuffer first = new StringBuffer("nvl(a) + nvl(b)");
		StringUtils.replaceString("nvl(", "isnull(", first, false);
		assertEquals("isnull(a) + nvl(b)", first.toString());
	}

	@Test(expected = JRException.class)
	public void designThatDoesNotCompile() throws Exception {
		JasperFacade facade = new JasperFacade(tmp.getRoot().getPath(), null);
		facade.setMainReportFile(design("main.jrxml", "$F{NAME}", "$F{NAME}.naoExiste()"));
		facade.buildPdf(new HashMap());
	}

	@Test
	public void fileSetOfMissingFile() throws Exception {
		FileSet fs = new FileSet();
		fs.addFile(design("sub.jrxml", "", ""));
		assertTrue(fs.exists());
		fs.addFile(new File(tmp.getRoot(), "nao-existe.jrxml"));
		assertFalse(fs.exists());
	}

	/** Publica o DataSource no JNDI, com a tabela PEOPLE, e retorna a fachada. */
	JasperFacade jndiFacade(String name, DataSource ds) throws Exception {
		// Row 2 has a NULL NAME, which lets the JNDI test check how a null field is printed.
		ds.getConnection().createStatement().execute(
				"CREATE TABLE PEOPLE(ID INT, NAME VARCHAR(20));"
						+ "INSERT INTO PEOPLE VALUES (1, 'Ana'), (2, NULL), (3, 'Carla')");
		InitialContext ctx = new InitialContext();
		ctx.bind(name, ds);
		ctx.close();
		return facade(name, new ArrayList());
	}

	@Test
	public void rowsFromJndiDataSource() throws Exception {
		JasperFacade facade = jndiFacade("jdbc/oracle",
				OracleDataSource.create("oracle"));
		// With a cap of 2, only Ana and the NULL row are read, so Carla (row 3) must be absent.
		facade.setMaxJDBCRows(2);
		String text = text(facade.buildPdf(new HashMap()));
		// After Ana, the regex expects whitespace, a hyphen and whitespace on page one.
		assertTrue(text, text.matches("(?s).*Ana\\s+-\\s.*"));
		assertFalse(text, text.contains("Carla"));
	}

	@Test
	public void otherDatabaseRefused() throws Exception {
		JdbcDataSource h2 = new JdbcDataSource();
		h2.setURL("jdbc:h2:mem:h2;DB_CLOSE_DELAY=-1");
		try {
			jndiFacade("jdbc/h2", h2).buildPdf(new HashMap());
			fail();
		} catch (IllegalStateException e) {
			// Plain H2 reports its own product name, H2, which the facade rejects with this
			// message.
			assertEquals("Banco de dados não suportado: H2", e.getMessage());
		}
	}
}
