/*
 * Checks a server certificate against a configured set of trusted certificates and returns the
 * server certificate together with the path that was built. One CertificateFactory parses the
 * CRLs, the server certificate, the anchors and any supplied chain certificates. A BouncyCastle
 * PKIX builder then finds a path that ends at the server certificate, and a BouncyCastle validator
 * checks that path with the same parameters. After that come an optional search for a CA
 * certificate with a fixed common name and a CRL check. Any failure reaches the caller as a
 * PathException, while static helpers decode cached table strings, join byte chunks and rethrow
 * throwables unchecked.
 */
package com.jetbrains.codeWithMe.strings;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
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

/**
 * Instances keep only the trusted certificate bytes and the revocation flag, and each
 * buildCertPath call parses and builds everything again, so calls share no per-call state.
 */
public class CertificatePathBuilder {
  private static final String tagName;
  private static final String altTagName;
  public static final String DEFAULT_NAME;
  /**
   * Encoded certificates that are parsed into trust anchors on every call; if this holds nothing,
   * the PKIXBuilderParameters constructor rejects the empty anchor set and the call fails with a
   * wrapped PathException.
   */
  private final Collection<byte[]> trustedCertBytes;
  /**
   * When true, the built path must contain a CA certificate whose common name matches a fixed
   * decoded string; otherwise that search is skipped entirely.
   */
  private final boolean checkRevocation;
  private static final String[] stringTable;

  public final @NotNull ValidatedCertPath buildCertPath(byte[] serverCert, Collection<byte[]> chainCertBytes, boolean checkValidityPeriod) throws PathException {
    // Only the low 32 bits of this long survive the (int) casts below, and that value is passed as
    // the last argument to every decodeString call in this method.
    long key = 7912838292435L;

    try {
      // A single factory of the decoded type serves every parse below, so the CRLs and all
      // certificates must be in a format it accepts.
      CertificateFactory factory = CertificateFactory.getInstance(decodeString(-1508484630 - 30755, 1508484630 + 27573, (int) key));

      // CRLs are parsed before any certificate, so malformed CRL data fails the call before any
      // path work starts.
      Collection<? extends CRL> crlCollection = factory.generateCRLs(new ByteArrayInputStream(crlBytes));

      // The cast throws ClassCastException for a non-X509 certificate, and the catch at the end
      // turns that into a PathException.
      X509Certificate cert = (X509Certificate) factory.generateCertificate(new ByteArrayInputStream(serverCert));

      Set<X509Certificate> trustAnchorSet = new HashSet<>();
      // Duplicate anchor bytes collapse in the HashSet because certificate equality compares
      // encoded forms.
      for (byte[] bytes : trustedCertBytes) {
        trustAnchorSet.add((X509Certificate) factory.generateCertificate(new ByteArrayInputStream(bytes)));
      }

      X509CertSelector selector = new X509CertSelector();

      // Pinning the selector to this exact certificate forces the builder to produce a path whose
      // target is the server certificate and not some other certificate from the store.
      selector.setCertificate(cert);

      PKIXBuilderParameters cpp = new PKIXBuilderParameters(trustAnchorSet.stream().map(certificate1 -> new TrustAnchor(certificate1, null)).collect(Collectors.toSet()), selector);

      // Built-in PKIX revocation is turned off, so neither builder nor validator looks for
      // revocation data; revocation is checked only by the CRL loop near the end.
      cpp.setRevocationEnabled(false);

      if (!checkValidityPeriod) {
        // validate the chain as of the start of the certificate's validity period
        cpp.setDate(cert.getNotBefore());
      }
      else {
        // The current time is compared against the server certificate only; intermediate validity
        // is left to the PKIX builder and validator, which use the current time by default.
        Date date = new Date();
        // A time exactly equal to notBefore passes, because before() is false for equal dates.
        if (cert.getNotBefore() != null && date.before(cert.getNotBefore())) {
          throw new PathException(decodeString(-1508484630 - 30756, -1508484630 + -(char) -18797, (int) key));
        }
        // The end bound is exclusive: if now equals notAfter exactly, before() is false and the
        // call fails.
        if (cert.getNotAfter() != null && !date.before(cert.getNotAfter())) {
          throw new PathException(decodeString(-1508484630 - 30753, -1508484630 + -(char) -17031, (int) key));
        }
      }

      Set<Certificate> intermediateCerts;
      // With no chain certificates the store holds only the server certificate, so a path can be
      // found only if an anchor signed it directly.
      if (chainCertBytes.isEmpty()) {
        // The immutable singleton is fine here because the set is only read later, by the store
        // and the CRL loop.
        intermediateCerts = Collections.singleton(cert);
      }
      else {
        intermediateCerts = new HashSet<>();
        intermediateCerts.add(cert);

        for (byte[] certificateBytes : chainCertBytes) {
          Certificate intermediateCert = factory.generateCertificate(new ByteArrayInputStream(certificateBytes));

          // Chain certificates that equal an anchor are left out of the store, so the store never
          // contains an anchor certificate and such certificates also skip the CRL loop.
          if (!trustAnchorSet.contains(intermediateCert)) {
            intermediateCerts.add(intermediateCert);
          }
        }
      }

      // These parameters wrap the server certificate plus the remaining chain certificates, which
      // are the only certificates the builder can draw intermediates from.
      CollectionCertStoreParameters storeParameters = new CollectionCertStoreParameters(intermediateCerts);
      CertStoreCollectionSpi storeSpi = new CertStoreCollectionSpi(storeParameters);

      // The store is registered on the same parameter object used for both building and
      // validation, so both steps see the same certificates.
      cpp.addCertStore(new CollectionStoreProvider(this, storeSpi, PROVIDER,
        decodeString(-1508484630 - 30754, 1508484630 + (char) -20268, (int) key), storeParameters));

      // New builder and validator SPI instances are created on every call and are not kept between
      // calls.
      PKIXCertPathBuilderSpi builderSpi = new PKIXCertPathBuilderSpi();
      PathBuilderProvider builder = new PathBuilderProvider(this, builderSpi, PROVIDER,
        decodeString(-1508484630 - 30751, -1508484630 + -(char) -22160, (int) key));
      PKIXCertPathValidatorSpi validatorSpi = new PKIXCertPathValidatorSpi();
      PathValidatorProvider validator = new PathValidatorProvider(this, validatorSpi, PROVIDER,
        decodeString(-1508484630 - 30752, 1508484630 + (char) -14398, (int) key));

      // Any exception from building, for example when no path reaches an anchor, falls through to
      // the generic catch and is wrapped with a prefix.
      CertPath path = builder.build(cpp).getCertPath();

      // The built path is validated a second time with the same anchors, date and stores; a null
      // path or a null validation result is reported with its own message and not wrapped.
      if (path == null || validator.validate(path, cpp) == null) {
        throw new PathException(decodeString(-1508484630 - 30749, -1508484630 + -(char) -30645, (int) key));
      }

      if (checkRevocation) {
        // The flag is never reset, so one matching certificate anywhere in the path is enough, and
        // the loop keeps scanning after a match.
        boolean found = false;
        for (Certificate certificate : path.getCertificates()) {
          // Non-X509 entries cannot carry key usage or basic constraints, so they are skipped
          // rather than failing the call.
          if (!(certificate instanceof X509Certificate)) {
            continue;
          }
          X509Certificate x509Certificate = (X509Certificate) certificate;

          // key usage bit 5 is keyCertSign
          boolean[] keyUsage = x509Certificate.getKeyUsage();
          // A missing key usage extension makes getKeyUsage return null, which is treated as
          // unable to sign certificates.
          boolean canSignCertificates = keyUsage != null && keyUsage[5];

          // a non-negative value marks a CA certificate
          int pathLength = x509Certificate.getBasicConstraints();
          // A certificate qualifies only if it has the keyCertSign bit and a basic constraints
          // value of zero or more; end-entity certificates return -1 and are skipped.
          if (canSignCertificates && pathLength >= 0) {
            X500Principal principal = x509Certificate.getSubjectX500Principal();

            // The JDK principal is re-parsed from its DER encoding into a BouncyCastle X500Name so
            // that its CN RDNs can be listed by attribute type.
            X500Name name = X500Name.getInstance(ASN1Primitive.fromByteArray(principal.getEncoded()));

            // A subject can have several CN RDNs, and each RDN can hold several type-value pairs,
            // so every value is checked.
            for (RDN rdn : name.getRDNs(BCStyle.CN)) {
              for (AttributeTypeAndValue ava : rdn.getTypesAndValues()) {
                ASN1Encodable value = ava.getValue();
                // Only string-typed ASN.1 values are compared, and the comparison is exact and
                // case-sensitive against the decoded string.
                if (value instanceof ASN1String && decodeString(-1508484630 - 30750, -1508484630 + -(char) -24476, (int) key).equals(((ASN1String) value).getString())) {
                  found = true;
                }
              }
            }
          }
        }

        // The call fails when no certificate in the path met all three conditions, including paths
        // that contain only non-X509 entries.
        if (!found) {
          throw new PathException(decodeString(-1508484630 - 30747, -1508484630 + -(char) -19636, (int) key));
        }
      }

      // CRL check on all certificates
      for (CRL crl : crlCollection) {
        // The checked set holds the server certificate and the chain certificates that are not
        // anchors, and the first revoked certificate found ends the call.
        for (Certificate certificate : intermediateCerts) {
          if (crl.isRevoked(certificate)) {
            throw new PathException(decodeString(-1508484630 - 30748, -1508484630 + -(char) -30876, (int) key));
          }
        }
      }

      // The result pairs the original parsed server certificate with the built path, and the path
      // has already passed validation.
      return new ValidatedCertPath(cert, path);
    }
    catch (PathException e) {
      // PathExceptions raised above are rethrown unchanged, so their messages do not get the
      // generic prefix.
      throw e;
    }
    catch (Throwable e) {
      // The message can be null, in which case string concatenation appends the text "null" after
      // the prefix.
      String message = e.getMessage();
      // The original throwable is kept as the cause, so callers can still inspect the underlying
      // parser, builder or validator error.
      throw new PathException(decodeString(-1508484630 - 30745, 1508484630 + 28057, (int) key) + message, e);
    }
  }


  private static final String localText;
  public static final String TEXT;
  /**
   * Holds the source text for each slot; decryptString requires an entry with at least one
   * character at every slot it is asked for.
   */
  private static final String[] encryptedStrings;
  /**
   * Parallel to encryptedStrings by slot index, and filled lazily with decoded, interned results.
   */
  private static final String[] decryptedCache;

  // Concatenates all chunks and appends a fixed decoded suffix.
  private static byte[] joinBytes(Collection<byte[]> collection) {
    long key = 137327952342500L;
    try {
      ByteArrayOutputStream stream = new ByteArrayOutputStream();
      // Chunks are written in the collection's iteration order, and the decoded suffix comes after
      // all of them.
      for (byte[] chunk : collection) {
        stream.write(chunk);
      }
      // The suffix is converted with UTF-8, so its byte length can differ from its character
      // count.
      stream.write(decryptString(-668063790 - -(char) -30699, 668063790 - (char) -23060, (int) key)
          .getBytes(StandardCharsets.UTF_8));
      return stream.toByteArray();
    } catch (IOException e) {
      // The IOException declared by OutputStream.write is wrapped unchecked, so callers do not
      // have to handle it.
      throw new RuntimeException(e);
    }
  }

  /**
   * Returns the exception it was given without changes.
   */
  private static Exception passThrough(Exception exception) {
    return exception;
  }

  // Decodes the entry selected by the arguments once and caches the interned result.
  private static String decryptString(int selector, int keyBits, int mask) {
    // Only the low 16 bits of the combined value are kept, so the slot lies between 0 and 65535
    // and must be within both arrays.
    int slot = (selector ^ mask ^ 0xffff8212) & 0xffff;
    // A slot is decoded on its first request, and later calls return the cached string.
    if (decryptedCache[slot] == null) {
      char[] chars = encryptedStrings[slot].toCharArray();
      int seed;
      // The low byte of the first character picks the starting offset from a fixed 256-entry table
      // (255 cases plus the default), and that first character is decoded too.
      switch (chars[0] & 0xff) {
        case 0:
          seed = 94;
          break;
        case 1:
          seed = 59;
          break;
        case 2:
          seed = 217;
          break;
        case 3:
          seed = 79;
          break;
        case 4:
          seed = 193;
          break;
        case 5:
          seed = 102;
          break;
        case 6:
          seed = 19;
          break;
        case 7:
          seed = 235;
          break;
        case 8:
          seed = 1;
          break;
        case 9:
          seed = 136;
          break;
        case 10:
          seed = 25;
          break;
        case 11:
          seed = 14;
          break;
        case 12:
          seed = 156;
          break;
        case 13:
          seed = 95;
          break;
        case 14:
          seed = 65;
          break;
        case 15:
          seed = 44;
          break;
        case 16:
          seed = 47;
          break;
        case 17:
          seed = 61;
          break;
        case 18:
          seed = 104;
          break;
        case 19:
          seed = 122;
          break;
        case 20:
          seed = 22;
          break;
        case 21:
          seed = 64;
          break;
        case 22:
          seed = 215;
          break;
        case 23:
          seed = 92;
          break;
        case 24:
          seed = 9;
          break;
        case 25:
          seed = 242;
          break;
        case 26:
          seed = 231;
          break;
        case 27:
          seed = 253;
          break;
        case 28:
          seed = 29;
          break;
        case 29:
          seed = 221;
          break;
        case 30:
          seed = 68;
          break;
        case 31:
          seed = 76;
          break;
        case 32:
          seed = 53;
          break;
        case 33:
          seed = 230;
          break;
        case 34:
          seed = 8;
          break;
        case 35:
          seed = 103;
          break;
        case 36:
          seed = 107;
          break;
        case 37:
          seed = 252;
          break;
        case 38:
          seed = 247;
          break;
        case 39:
          seed = 204;
          break;
        case 40:
          seed = 213;
          break;
        case 41:
          seed = 31;
          break;
        case 42:
          seed = 208;
          break;
        case 43:
          seed = 98;
          break;
        case 44:
          seed = 165;
          break;
        case 45:
          seed = 192;
          break;
        case 46:
          seed = 81;
          break;
        case 47:
          seed = 55;
          break;
        case 48:
          seed = 178;
          break;
        case 49:
          seed = 40;
          break;
        case 50:
          seed = 85;
          break;
        case 51:
          seed = 131;
          break;
        case 52:
          seed = 39;
          break;
        case 53:
          seed = 245;
          break;
        case 54:
          seed = 101;
          break;
        case 55:
          seed = 89;
          break;
        case 56:
          seed = 254;
          break;
        case 57:
          seed = 227;
          break;
        case 58:
          seed = 114;
          break;
        case 59:
          seed = 90;
          break;
        case 60:
          seed = 164;
          break;
        case 61:
          seed = 185;
          break;
        case 62:
          seed = 109;
          break;
        case 63:
          seed = 0;
          break;
        case 64:
          seed = 228;
          break;
        case 65:
          seed = 146;
          break;
        case 66:
          seed = 202;
          break;
        case 67:
          seed = 108;
          break;
        case 68:
          seed = 239;
          break;
        case 69:
          seed = 3;
          break;
        case 70:
          seed = 121;
          break;
        case 71:
          seed = 198;
          break;
        case 72:
          seed = 36;
          break;
        case 73:
          seed = 195;
          break;
        case 74:
          seed = 241;
          break;
        case 75:
          seed = 194;
          break;
        case 76:
          seed = 138;
          break;
        case 77:
          seed = 196;
          break;
        case 78:
          seed = 225;
          break;
        case 79:
          seed = 153;
          break;
        case 80:
          seed = 150;
          break;
        case 81:
          seed = 163;
          break;
        case 82:
          seed = 167;
          break;
        case 83:
          seed = 17;
          break;
        case 84:
          seed = 209;
          break;
        case 85:
          seed = 97;
          break;
        case 86:
          seed = 181;
          break;
        case 87:
          seed = 4;
          break;
        case 88:
          seed = 134;
          break;
        case 89:
          seed = 142;
          break;
        case 90:
          seed = 58;
          break;
        case 91:
          seed = 38;
          break;
        case 92:
          seed = 27;
          break;
        case 93:
          seed = 238;
          break;
        case 94:
          seed = 197;
          break;
        case 95:
          seed = 30;
          break;
        case 96:
          seed = 62;
          break;
        case 97:
          seed = 41;
          break;
        case 98:
          seed = 12;
          break;
        case 99:
          seed = 184;
          break;
        case 100:
          seed = 100;
          break;
        case 101:
          seed = 201;
          break;
        case 102:
          seed = 210;
          break;
        case 103:
          seed = 144;
          break;
        case 104:
          seed = 141;
          break;
        case 105:
          seed = 119;
          break;
        case 106:
          seed = 179;
          break;
        case 107:
          seed = 117;
          break;
        case 108:
          seed = 7;
          break;
        case 109:
          seed = 128;
          break;
        case 110:
          seed = 157;
          break;
        case 111:
          seed = 232;
          break;
        case 112:
          seed = 190;
          break;
        case 113:
          seed = 255;
          break;
        case 114:
          seed = 187;
          break;
        case 115:
          seed = 152;
          break;
        case 116:
          seed = 127;
          break;
        case 117:
          seed = 246;
          break;
        case 118:
          seed = 110;
          break;
        case 119:
          seed = 145;
          break;
        case 120:
          seed = 126;
          break;
        case 121:
          seed = 207;
          break;
        case 122:
          seed = 69;
          break;
        case 123:
          seed = 133;
          break;
        case 124:
          seed = 174;
          break;
        case 125:
          seed = 21;
          break;
        case 126:
          seed = 83;
          break;
        case 127:
          seed = 66;
          break;
        case 128:
          seed = 158;
          break;
        case 129:
          seed = 11;
          break;
        case 130:
          seed = 155;
          break;
        case 131:
          seed = 24;
          break;
        case 132:
          seed = 5;
          break;
        case 133:
          seed = 244;
          break;
        case 134:
          seed = 46;
          break;
        case 135:
          seed = 182;
          break;
        case 136:
          seed = 34;
          break;
        case 137:
          seed = 243;
          break;
        case 138:
          seed = 220;
          break;
        case 139:
          seed = 175;
          break;
        case 140:
          seed = 54;
          break;
        case 141:
          seed = 250;
          break;
        case 142:
          seed = 51;
          break;
        case 143:
          seed = 147;
          break;
        case 144:
          seed = 212;
          break;
        case 145:
          seed = 160;
          break;
        case 146:
          seed = 240;
          break;
        case 147:
          seed = 186;
          break;
        case 148:
          seed = 84;
          break;
        case 149:
          seed = 140;
          break;
        case 150:
          seed = 28;
          break;
        case 151:
          seed = 96;
          break;
        case 152:
          seed = 199;
          break;
        case 153:
          seed = 63;
          break;
        case 154:
          seed = 125;
          break;
        case 155:
          seed = 149;
          break;
        case 156:
          seed = 87;
          break;
        case 157:
          seed = 111;
          break;
        case 158:
          seed = 93;
          break;
        case 159:
          seed = 168;
          break;
        case 160:
          seed = 52;
          break;
        case 161:
          seed = 88;
          break;
        case 162:
          seed = 33;
          break;
        case 163:
          seed = 176;
          break;
        case 164:
          seed = 137;
          break;
        case 165:
          seed = 191;
          break;
        case 166:
          seed = 171;
          break;
        case 167:
          seed = 67;
          break;
        case 168:
          seed = 115;
          break;
        case 169:
          seed = 206;
          break;
        case 170:
          seed = 132;
          break;
        case 171:
          seed = 162;
          break;
        case 172:
          seed = 177;
          break;
        case 173:
          seed = 18;
          break;
        case 174:
          seed = 112;
          break;
        case 175:
          seed = 129;
          break;
        case 176:
          seed = 143;
          break;
        case 177:
          seed = 73;
          break;
        case 178:
          seed = 130;
          break;
        case 179:
          seed = 72;
          break;
        case 180:
          seed = 42;
          break;
        case 181:
          seed = 6;
          break;
        case 182:
          seed = 60;
          break;
        case 183:
          seed = 116;
          break;
        case 184:
          seed = 219;
          break;
        case 185:
          seed = 169;
          break;
        case 186:
          seed = 236;
          break;
        case 187:
          seed = 13;
          break;
        case 188:
          seed = 233;
          break;
        case 189:
          seed = 188;
          break;
        case 190:
          seed = 189;
          break;
        case 191:
          seed = 120;
          break;
        case 192:
          seed = 23;
          break;
        case 193:
          seed = 57;
          break;
        case 194:
          seed = 234;
          break;
        case 195:
          seed = 222;
          break;
        case 196:
          seed = 32;
          break;
        case 197:
          seed = 75;
          break;
        case 198:
          seed = 49;
          break;
        case 199:
          seed = 15;
          break;
        case 200:
          seed = 159;
          break;
        case 201:
          seed = 224;
          break;
        case 202:
          seed = 214;
          break;
        case 203:
          seed = 43;
          break;
        case 204:
          seed = 70;
          break;
        case 205:
          seed = 218;
          break;
        case 206:
          seed = 113;
          break;
        case 207:
          seed = 20;
          break;
        case 208:
          seed = 37;
          break;
        case 209:
          seed = 118;
          break;
        case 210:
          seed = 2;
          break;
        case 211:
          seed = 170;
          break;
        case 212:
          seed = 106;
          break;
        case 213:
          seed = 139;
          break;
        case 214:
          seed = 205;
          break;
        case 215:
          seed = 91;
          break;
        case 216:
          seed = 216;
          break;
        case 217:
          seed = 151;
          break;
        case 218:
          seed = 82;
          break;
        case 219:
          seed = 211;
          break;
        case 220:
          seed = 154;
          break;
        case 221:
          seed = 10;
          break;
        case 222:
          seed = 166;
          break;
        case 223:
          seed = 180;
          break;
        case 224:
          seed = 183;
          break;
        case 225:
          seed = 56;
          break;
        case 226:
          seed = 226;
          break;
        case 227:
          seed = 105;
          break;
        case 228:
          seed = 50;
          break;
        case 229:
          seed = 77;
          break;
        case 230:
          seed = 74;
          break;
        case 231:
          seed = 45;
          break;
        case 232:
          seed = 35;
          break;
        case 233:
          seed = 173;
          break;
        case 234:
          seed = 71;
          break;
        case 235:
          seed = 16;
          break;
        case 236:
          seed = 80;
          break;
        case 237:
          seed = 237;
          break;
        case 238:
          seed = 248;
          break;
        case 239:
          seed = 148;
          break;
        case 240:
          seed = 26;
          break;
        case 241:
          seed = 229;
          break;
        case 242:
          seed = 161;
          break;
        case 243:
          seed = 86;
          break;
        case 244:
          seed = 123;
          break;
        case 245:
          seed = 223;
          break;
        case 246:
          seed = 124;
          break;
        case 247:
          seed = 99;
          break;
        case 248:
          seed = 251;
          break;
        case 249:
          seed = 78;
          break;
        case 250:
          seed = 135;
          break;
        case 251:
          seed = 249;
          break;
        case 252:
          seed = 48;
          break;
        case 253:
          seed = 200;
          break;
        case 254:
          seed = 172;
          break;
        default:
          seed = 203;
          break;
      }
      int offset = seed;
      int mixed;
      // Both rolling keys come from keyBits XOR mask: the even key takes its low byte and the odd
      // key its second byte, each minus the table offset.
      int evenKey = ((mixed = keyBits ^ mask) & 0xff) - offset;
      // Wraps the difference back into 0 to 255; for example a low byte of 16 with an offset of 44
      // gives -28, and adding 256 gives 228.
      if (evenKey < 0) {
        evenKey += 256;
      }
      // The mask to 16 bits before the shift keeps only the second byte, so higher bits of keyBits
      // and mask have no effect.
      int oddKey = ((mixed & 0xffff) >>> 8) - offset;
      if (oddKey < 0) {
        oddKey += 256;
      }
      // Even and odd positions use separate rolling keys.
      for (int pos = 0; pos < chars.length; pos++) {
        int parity = pos % 2;
        int charIndex = pos;
        char ch = chars[charIndex];
        if (parity == 0) {
          // XOR with the current even key gives the output character, and the key update on the
          // next line reads that already-decoded value.
          chars[charIndex] = (char) (ch ^ evenKey);
          // Rotates the 8-bit key right by three, then mixes in the decoded character; for example
          // key 1 rotates to 32, and the final mask keeps the result within 0 to 255.
          evenKey = ((evenKey >>> 3 | evenKey << 5) ^ chars[pos]) & 0xff;
        } else {
          // Odd positions follow the same steps with their own key, so a wrong character affects
          // only later characters of the same parity.
          chars[charIndex] = (char) (ch ^ oddKey);
          oddKey = ((oddKey >>> 3 | oddKey << 5) ^ chars[pos]) & 0xff;
        }
      }
      // Interning makes equal decoded strings share one canonical instance.
      decryptedCache[slot] = new String(chars).intern();
    }
    return decryptedCache[slot];
  }

  // Throws any throwable without declaring it as checked.
  private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
    // The unchecked cast lets a checked throwable leave the method without a throws clause for it,
    // and the RuntimeException return type lets callers write a throw statement around the call.
    throw (T) thrown;
  }
}
