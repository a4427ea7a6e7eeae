package so.kernel.client.cert.jndi;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.Reference;
import javax.naming.spi.ObjectFactory;

/**
 * Makes an X.509 certificate of its encoded bytes, given as they are or in a Reference's first
 * address; anything else is not its kind (null).
 */
public class X509ObjFactory implements ObjectFactory {

	public Object getObjectInstance(Object obj, Name name, Context nameCtx, Hashtable<?, ?> environment)
			throws Exception {
		Object content = obj;
		if (obj instanceof Reference && ((Reference) obj).size() > 0) {
			content = ((Reference) obj).get(0).getContent();
		}
		if (content instanceof byte[]) {
			return CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream((byte[]) content));
		}
		return null;
	}
}
