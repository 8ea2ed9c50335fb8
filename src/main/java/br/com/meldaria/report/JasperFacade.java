/*
 * Compiles a JasperReports main report and its subreports from XML designs, then fills the main
 * report into PDF bytes. buildPdf compiles on first use, or again when the watched FileSet reports
 * a change. compile() keeps the main report in memory and writes each compiled subreport into the
 * working directory. Data comes from a JDBC connection looked up by name when dsName is set,
 * otherwise from a supplied JRDataSource or a one-row empty source.
 */
package br.com.meldaria.report;

import com.meldaria.util.JasperReportsUtils;
import com.meldaria.util.ServiceLocator;
import com.meldaria.util.StringUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.JasperRunManager;
import net.sf.jasperreports.engine.design.JRJdtCompiler;
import net.sf.jasperreports.engine.design.JasperDesign;
import net.sf.jasperreports.engine.xml.JRXmlLoader;

/**
 * Classe de suporte para a compilação e impressão de relatórios.
 * 
 * 
 */
@SuppressWarnings("unchecked")
public class JasperFacade implements Serializable {

	public interface BuildListener {
		void beforeBuild(JasperReport rep);
	}

	public static interface CompileListener {
		void beforeCompile(JasperDesign design);
	}

	private class CompilerTask implements Runnable {

		public CompilerTask() {
		}

		public void run() {
			try {
				compile();
			} catch (Exception e) {
				log("Tarefa de compilação terminou com erro: " + e.getMessage());
				e.printStackTrace();
			}
		}

	}

	/**
	 * Handles every Connection call made through the proxy built in buildPdf. The constructor
	 * accepts only Oracle or SQL Server metadata; any other product, or a metadata failure,
	 * becomes an IllegalStateException carrying only the message.
	 */
	private class ConnectionProxy implements InvocationHandler {
		private String dbVendor;
		private Connection delegateConn;

		public ConnectionProxy(Connection delegateConn) {
			try {
				this.delegateConn = delegateConn;
				DatabaseMetaData md = delegateConn.getMetaData();
				dbVendor = md.getDatabaseProductName().toUpperCase();
				if (dbVendor.indexOf("ORACLE") > -1) {
					dbVendor = "ORACLE";
				} else if (dbVendor.indexOf("SQL SERVER") > -1) {
					dbVendor = "SQL SERVER";
				} else {
					throw new IllegalArgumentException(
							"Banco de dados não suportado: "
									+ md.getDatabaseProductName());
				}
			} catch (Exception e) {
				throw new IllegalStateException(e.getMessage());
			}
		}

		public Object invoke(Object proxy, Method method, Object[] args)
				throws Throwable {
			// Only prepareStatement is changed: its SQL text, the first argument, goes through
			// StringUtils.replaceString with the ISNULL(/NVL( pair for the detected vendor, in
			// upper and lower case, before the real connection is called.
			if (method.getName().equals("prepareStatement")) {
				StringBuffer sqlBuf = new StringBuffer((String) args[0]);
				if (dbVendor.equals("ORACLE")) {
					StringUtils.replaceString("ISNULL(", "NVL(", sqlBuf, true);
					StringUtils.replaceString("isnull(", "nvl(", sqlBuf, true);
				} else {
					StringUtils.replaceString("NVL(", "ISNULL(", sqlBuf, true);
					StringUtils.replaceString("nvl(", "isnull(", sqlBuf, true);
				}
				args[0] = sqlBuf.toString();
			}
			Object result = method.invoke(delegateConn, args);
			// Each Statement the delegate returns gets the configured row cap; the field defaults
			// to 0, which JDBC treats as no limit.
			if (result instanceof Statement) {
				((Statement) result).setMaxRows(maxJDBCRows);
			}
			return result;
		}
	}

	/**
	 * Merged into the caller's map on each build, replacing caller entries with the same name.
	 */
	private Map staticParameters;
	/**
	 * Lock that serializes compile() between the background thread and build calls.
	 */
	private Object compilationMonitor;
	private boolean compiled;
	private String workingDir;
	private File mainReportFile;
	private URL mainReportUrl;
	private FileSet fset;
	private List subReportUrls;
	private String dsName;
	private JasperReport mainReport;
	private JRDataSource jrDataSource;
	private int maxJDBCRows;
	private CompileListener compileListener;

	public JasperFacade(String workingDir, String dsName) {
		String fileSeparator = System.getProperty("file.separator");
		// Example: on a system using "/", "reports" becomes "reports/"; null stays null.
		if (workingDir != null && !workingDir.endsWith(fileSeparator)) {
			workingDir += fileSeparator;
		}
		this.workingDir = workingDir;
		this.dsName = dsName;
		subReportUrls = new ArrayList();
		compilationMonitor = new Object();
		staticParameters = new HashMap();
	}

	/**
	 * Subreports added here are dropped once a FileSet is set, because prepareUrls clears the list
	 * before each compile.
	 */
	public void addSubReportFile(File f) {
		try {
			subReportUrls.add(f.toURL());
		} catch (Exception e) {
			IllegalArgumentException error = new IllegalArgumentException(e
					.getMessage());
			error.initCause(e);
			throw error;
		}
	}

	public void addSubReportUrl(URL url) {
		subReportUrls.add(url);
	}

	public byte[] buildPdf(Map params) throws Exception {
		return buildPdf(params, null);
	}

	public byte[] buildPdf(Map params, BuildListener listener) throws Exception {
		return buildPdf(params, listener, jrDataSource);
	}

	public byte[] buildPdf(Map params, BuildListener listener,
			JRDataSource pJrDataSource) throws Exception {
		Connection c = null;
		try {
			// The params map is changed in place, so it must be non-null and mutable; WORK_DIR is
			// written last and replaces any caller value.
			if (!staticParameters.isEmpty()) {
				params.putAll(staticParameters);
			}
			params.put("WORK_DIR", workingDir);
			// && binds tighter than ||, so before the first compile wasModified() is not called
			// and the snapshots are not refreshed. After that, a true result also resets them, so
			// one change triggers one recompile.
			if (!compiled || fset != null && fset.wasModified()) {
				compile();
			}
			if (listener != null) {
				listener.beforeBuild(mainReport);
			}
			byte[] reportBytes = null;
			if (dsName != null) {
				DataSource ds = (DataSource) ServiceLocator.getHome(dsName,
						DataSource.class);
				// The real connection is wrapped in a dynamic proxy so every call goes through
				// ConnectionProxy; the finally block closes it and ignores close failures.
				c = (Connection) Proxy.newProxyInstance(Connection.class
						.getClassLoader(), new Class[] { Connection.class },
						new ConnectionProxy(ds.getConnection()));
				reportBytes = JasperRunManager.runReportToPdf(mainReport,
						params, c);
			} else {
				if (pJrDataSource == null) {
					// With no data source, an anonymous source reports exactly one row (count 0 <
					// 1 passes, then 1 < 1 fails) and answers every field with null, so the report
					// is filled once from parameters alone.
					reportBytes = JasperRunManager.runReportToPdf(mainReport,
							params, new JRDataSource() {
								int count = 0;

								public boolean next() throws JRException {
									return count++ < 1;
								}

								public Object getFieldValue(JRField field)
										throws JRException {
									log("JasperReports requisitou valor do campo '"
											+ field.getName()
											+ "' a um JRDataSource vazio.");
									return null;
								}
							});
				} else {
					reportBytes = JasperRunManager.runReportToPdf(mainReport,
							params, pJrDataSource);
				}
			}

			return reportBytes;
		} finally {
			if (c != null) {
				try {
					c.close();
				} catch (Exception e) {
				}
			}
		}
	}

	public void compileAtBackground() {
		// Runs compile() on a new thread; failures are only logged.
		Thread t = new Thread(new CompilerTask());
		t.start();
	}

	public FileSet getFileSet() {
		return fset;
	}

	public File getMainReportFile() {
		return mainReportFile;
	}

	public void setFileSet(FileSet fset) {
		this.fset = fset;
	}

	public void setJrDataSource(JRDataSource jrDataSource) {
		this.jrDataSource = jrDataSource;
	}

	public void setMainReportFile(File mainReportFile) {
		this.mainReportFile = mainReportFile;
	}

	public void setMainReportUrl(URL url) {
		mainReportUrl = url;
	}

	public void setMaxJDBCRows(int maxJDBCRows) {
		this.maxJDBCRows = maxJDBCRows;
	}

	public void setStaticParameter(String name, Object value) {
		staticParameters.put(name, value);
	}

	private void compile() throws Exception {
		synchronized (compilationMonitor) {
			// Source priority: a FileSet supplies the main and subreport URLs, else mainReportFile
			// is used, else a URL given earlier through setMainReportUrl. With none of these,
			// mainReportUrl is null and openStream fails.
			if (fset != null) {
				prepareUrls();
			} else if (mainReportFile != null) {
				setMainReportUrl(mainReportFile.toURL());
			}
			InputStream mainStream = mainReportUrl.openStream();
			JasperDesign mainDesign = JRXmlLoader.load(mainStream);
			mainStream.close();

			List subDesigns = new ArrayList();
			Iterator ite = subReportUrls.iterator();
			while (ite.hasNext()) {
				URL subUrl = (URL) ite.next();
				InputStream subIn = subUrl.openStream();
				subDesigns.add(JRXmlLoader.load(subIn));
				subIn.close();
			}

			JRJdtCompiler jrJdtCompiler = JasperReportsUtils.getJRJdtCompiler();

			log("compiling report '" + mainDesign.getName() + "' ...");

			// The listener receives each design just before it is compiled, main report first,
			// then each subreport in list order.
			if (compileListener != null) {
				compileListener.beforeCompile(mainDesign);
			}
			mainReport = jrJdtCompiler.compileReport(mainDesign);
			log("report '" + mainDesign.getName() + "' compiled.");

			ite = subDesigns.iterator();
			while (ite.hasNext()) {
				JasperDesign subDes = (JasperDesign) ite.next();
				if (compileListener != null) {
					compileListener.beforeCompile(subDes);
				}
				log("compiling report '" + subDes.getName() + "' ...");
				JasperReport subRep = jrJdtCompiler.compileReport(subDes);
				log("report '" + subDes.getName() + "' compiled.");

				// Each compiled subreport is serialized to workingDir/<design name>.jasper,
				// overwriting any earlier file of that name.
				File subFile = new File(workingDir, subDes.getName()
						+ ".jasper");
				ObjectOutputStream oout = new ObjectOutputStream(
						new FileOutputStream(subFile));
				oout.writeObject(subRep);
				oout.flush();
				oout.close();
			}
			// Set only after every step succeeds, so after a failed first compile the next
			// buildPdf tries again.
			compiled = true;
		}
	}

	private void log(String msg) {
		System.out.println("[JasperFacade] " + msg);
	}

	/**
	 * The first entry becomes the main report and the rest become subreports in order; an empty
	 * FileSet makes next() throw NoSuchElementException.
	 */
	private void prepareUrls() throws Exception {
		Iterator ite = fset.iterator();
		setMainReportUrl(((FileSet.Entry) ite.next()).getFile().toURL());
		subReportUrls.clear();
		while (ite.hasNext()) {
			addSubReportUrl(((FileSet.Entry) ite.next()).getFile().toURL());
		}
	}

	public void setCompileListener(CompileListener compileListener) {
		this.compileListener = compileListener;
	}
}
