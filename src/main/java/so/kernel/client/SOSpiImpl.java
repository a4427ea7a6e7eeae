package so.kernel.client;

import java.io.Serializable;

// The marker bound in JNDI as "security/SOSpi": this client provides the security SPI.
public class SOSpiImpl implements Serializable {

	private static final long serialVersionUID = 1L;
}
