package org.callatra.bridge.data;

import android.support.annotation.NonNull;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Encrypts upload archives for the study: a CMS enveloped-data message (AES-256-CBC content key,
 * wrapped with the RSA key of the study's certificate), so that only the study server can read
 * them.
 */
public class AndroidStudyUploadEncryptor {

  private static final BouncyCastleProvider PROVIDER = new BouncyCastleProvider();

  @NonNull
  private final X509Certificate certificate;

  /**
   * @param certificatePem the study's X.509 certificate in PEM form
   */
  public AndroidStudyUploadEncryptor(@NonNull String certificatePem) {
    try {
      certificate = (X509Certificate) CertificateFactory.getInstance("X.509")
          .generateCertificate(
              new ByteArrayInputStream(certificatePem.getBytes(StandardCharsets.US_ASCII)));
    } catch (GeneralSecurityException e) {
      throw new IllegalArgumentException("Not a usable study certificate", e);
    }
  }

  /**
   * The DER bytes of the CMS message holding the data.
   */
  @NonNull
  public byte[] encrypt(@NonNull byte[] data) throws IOException {
    try {
      CMSEnvelopedDataGenerator generator = new CMSEnvelopedDataGenerator();
      generator.addRecipientInfoGenerator(
          new JceKeyTransRecipientInfoGenerator(certificate).setProvider(PROVIDER));
      return generator.generate(new CMSProcessableByteArray(data),
          new JceCMSContentEncryptorBuilder(CMSAlgorithm.AES256_CBC).setProvider(PROVIDER).build())
          .getEncoded();
    } catch (CMSException | GeneralSecurityException e) {
      throw new IOException("Could not encrypt the upload", e);
    }
  }
}
