package com.rsa.certj;

import com.rsa.certj.cert.Certificate;
import com.rsa.certj.spi.path.CertPathCtx;
import com.rsa.certj.spi.random.RandomException;
import com.rsa.jsafe.JSAFE_SecureRandom;
import com.rsa.jsafe.JSAFE_Session;

import java.util.Vector;

/**
 * The toolkit: it binds its services (1: the database, kept in memory) and gives the random source.
 */
public class CertJ
{
    /** The database service's number for bindServices. */
    public static final int SPT_DATABASE = 1;

    private final DatabaseService database = new DatabaseService();
    private JSAFE_SecureRandom random;

    public Object bindServices(int service) throws CertJException
    {
        if (service != SPT_DATABASE)
            throw new NoServiceException("No service " + service);
        return database;
    }

    public JSAFE_SecureRandom getRandomObject() throws NoServiceException, RandomException
    {
        if (random == null)
            random = new JSAFE_SecureRandom();
        return random;
    }

    /** The device the toolkit's crypto runs on: software, in this JVM. */
    public String getDevice()
    {
        return "Java";
    }

    /** No hardware token can be had here, so there are no sessions. */
    public JSAFE_Session[] getPKCS11Sessions()
    {
        return null;
    }

    /**
     * Builds the path above a certificate from the context's database, issuer by issuer up to a self-signed
     * certificate, appending each issuer to path.
     */
    public boolean buildCertPath(CertPathCtx context, Certificate start, Vector path, Object policies,
            Object trusted, Object options) throws CertJException
    {
        com.rsa.certj.cert.X509Certificate current = (com.rsa.certj.cert.X509Certificate) start;
        while (!current.getIssuerName().equals(current.getSubjectName())) {
            Vector issuers = new Vector();
            context.getDatabase().selectCertificateBySubject(current.getIssuerName(), issuers);
            if (issuers.isEmpty())
                throw new CertJException("No issuer for " + current.getSubjectName());
            current = (com.rsa.certj.cert.X509Certificate) issuers.elementAt(0);
            path.addElement(current);
        }
        return true;
    }
}
