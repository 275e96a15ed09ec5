package com.jetbrains.codeWithMe.strings;

import java.io.ByteArrayInputStream;
import java.security.cert.CRL;
import java.security.cert.CertPath;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.x500.AttributeTypeAndValue;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.jce.provider.CertStoreCollectionSpi;
import org.bouncycastle.jce.provider.PKIXCertPathBuilderSpi;
import org.bouncycastle.jce.provider.PKIXCertPathValidatorSpi;
import org.jetbrains.annotations.NotNull;

public class CertificatePathBuilder {
  private static final String tagName;
  private static final String altTagName;
  public static final String DEFAULT_NAME;
  private final Collection<byte[]> trustedCertBytes;
  private final boolean checkRevocation;
  private static final String[] stringTable;

  public final @NotNull ValidatedCertPath buildCertPath(byte[] serverCert, Collection<byte[]> chainCertBytes, boolean checkValidityPeriod) throws PathException {
    long key = 7912838292435L;

    try {
      CertificateFactory factory = CertificateFactory.getInstance(decodeString(-1508484630 - 30755, 1508484630 + 27573, (int) key));

      Collection<? extends CRL> crlCollection = factory.generateCRLs(new ByteArrayInputStream(crlBytes));

      X509Certificate cert = (X509Certificate) factory.generateCertificate(new ByteArrayInputStream(serverCert));

      Set<X509Certificate> trustAnchorSet = new HashSet<>();
      for (byte[] bytes : trustedCertBytes) {
        trustAnchorSet.add((X509Certificate) factory.generateCertificate(new ByteArrayInputStream(bytes)));
      }

      X509CertSelector selector = new X509CertSelector();

      selector.setCertificate(cert);

      PKIXBuilderParameters cpp = new PKIXBuilderParameters(trustAnchorSet.stream().map(certificate1 -> new TrustAnchor(certificate1, null)).collect(Collectors.toSet()), selector);

      cpp.setRevocationEnabled(false);

      if (!checkValidityPeriod) {
        // validate the chain as of the start of the certificate's validity period
        cpp.setDate(cert.getNotBefore());
      }
      else {
        Date date = new Date();
        if (cert.getNotBefore() != null && date.before(cert.getNotBefore())) {
          throw new PathException(decodeString(-1508484630 - 30756, -1508484630 + -(char) -18797, (int) key));
        }
        if (cert.getNotAfter() != null && !date.before(cert.getNotAfter())) {
          throw new PathException(decodeString(-1508484630 - 30753, -1508484630 + -(char) -17031, (int) key));
        }
      }

      Set<Certificate> intermediateCerts;
      if (chainCertBytes.isEmpty()) {
        intermediateCerts = Collections.singleton(cert);
      }
      else {
        intermediateCerts = new HashSet<>();
        intermediateCerts.add(cert);

        for (byte[] certificateBytes : chainCertBytes) {
          Certificate intermediateCert = factory.generateCertificate(new ByteArrayInputStream(certificateBytes));

          if (!trustAnchorSet.contains(intermediateCert)) {
            intermediateCerts.add(intermediateCert);
          }
        }
      }

      CollectionCertStoreParameters storeParameters = new CollectionCertStoreParameters(intermediateCerts);
      CertStoreCollectionSpi storeSpi = new CertStoreCollectionSpi(storeParameters);

      cpp.addCertStore(new CollectionStoreProvider(this, storeSpi, PROVIDER,
        decodeString(-1508484630 - 30754, 1508484630 + (char) -20268, (int) key), storeParameters));

      PKIXCertPathBuilderSpi builderSpi = new PKIXCertPathBuilderSpi();
      PathBuilderProvider builder = new PathBuilderProvider(this, builderSpi, PROVIDER,
        decodeString(-1508484630 - 30751, -1508484630 + -(char) -22160, (int) key));
      PKIXCertPathValidatorSpi validatorSpi = new PKIXCertPathValidatorSpi();
      PathValidatorProvider validator = new PathValidatorProvider(this, validatorSpi, PROVIDER,
        decodeString(-1508484630 - 30752, 1508484630 + (char) -14398, (int) key));

      CertPath path = builder.build(cpp).getCertPath();

      if (path == null || validator.validate(path, cpp) == null) {
        throw new PathException(decodeString(-1508484630 - 30749, -1508484630 + -(char) -30645, (int) key));
      }

      if (checkRevocation) {
        boolean found = false;
        for (Certificate certificate : path.getCertificates()) {
          if (!(certificate instanceof X509Certificate)) {
            continue;
          }
          X509Certificate x509Certificate = (X509Certificate) certificate;

          // key usage bit 5 is keyCertSign
          boolean[] keyUsage = x509Certificate.getKeyUsage();
          boolean canSignCertificates = keyUsage != null && keyUsage[5];

          // a non-negative value marks a CA certificate
          int pathLength = x509Certificate.getBasicConstraints();
          if (canSignCertificates && pathLength >= 0) {
            X500Principal principal = x509Certificate.getSubjectX500Principal();

            X500Name name = X500Name.getInstance(ASN1Primitive.fromByteArray(principal.getEncoded()));

            for (RDN rdn : name.getRDNs(BCStyle.CN)) {
              for (AttributeTypeAndValue ava : rdn.getTypesAndValues()) {
                ASN1Encodable value = ava.getValue();
                if (value instanceof ASN1String && decodeString(-1508484630 - 30750, -1508484630 + -(char) -24476, (int) key).equals(((ASN1String) value).getString())) {
                  found = true;
                }
              }
            }
          }
        }

        if (!found) {
          throw new PathException(decodeString(-1508484630 - 30747, -1508484630 + -(char) -19636, (int) key));
        }
      }

      // CRL check on all certificates
      for (CRL crl : crlCollection) {
        for (Certificate certificate : intermediateCerts) {
          if (crl.isRevoked(certificate)) {
            throw new PathException(decodeString(-1508484630 - 30748, -1508484630 + -(char) -30876, (int) key));
          }
        }
      }

      return new ValidatedCertPath(cert, path);
    }
    catch (PathException e) {
      throw e;
    }
    catch (Throwable e) {
      String message = e.getMessage();
      throw new PathException(decodeString(-1508484630 - 30745, 1508484630 + 28057, (int) key) + message, e);
    }
  }
}
