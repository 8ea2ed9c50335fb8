package stub;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DatabaseMetaData;

import javax.sql.DataSource;

import org.h2.jdbcx.JdbcDataSource;

/**
 * Stand-in de um servidor Oracle, para os testes: um DataSource sobre um banco
 * H2 em memória no modo Oracle, cujas conexões dizem no metadata que o produto
 * é "Oracle" e no mais respondem como o H2 (que nesse modo conhece NVL, e não
 * ISNULL).
 */
public class OracleDataSource implements InvocationHandler {
	private Object delegate;

	private OracleDataSource(Object delegate) {
		this.delegate = delegate;
	}

	public static DataSource create(String dbName) {
		JdbcDataSource h2 = new JdbcDataSource();
		h2.setURL("jdbc:h2:mem:" + dbName + ";MODE=Oracle;DB_CLOSE_DELAY=-1");
		return (DataSource) wrap(h2, DataSource.class);
	}

	private static Object wrap(Object delegate, Class type) {
		return Proxy.newProxyInstance(type.getClassLoader(),
				new Class[] { type }, new OracleDataSource(delegate));
	}

	public Object invoke(Object proxy, Method method, Object[] args)
			throws Throwable {
		// Only the product name is Oracle's; all SQL runs on in-memory H2.
		if (method.getName().equals("getDatabaseProductName")) {
			return "Oracle";
		}
		Object result;
		try {
			result = method.invoke(delegate, args);
		} catch (InvocationTargetException e) {
			throw e.getCause();
		}
		Class type = method.getReturnType();
		if (result != null
				&& (type == Connection.class || type == DatabaseMetaData.class)) {
			return wrap(result, type);
		}
		return result;
	}
}
