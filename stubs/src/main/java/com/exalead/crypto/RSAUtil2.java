/* Stand-in for the CloudView RSA helper (com.exalead.crypto): encrypts with the RSA key pair kept as PEM files in an installation's security folder. */
package com.exalead.crypto;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;

public final class RSAUtil2 {
    private static final Pattern PEM = Pattern.compile("-----BEGIN ([A-Z ]+)-----(.*?)-----END \\1-----", Pattern.DOTALL);
    /** DER of the AlgorithmIdentifier { rsaEncryption, NULL }. */
    private static final byte[] RSA_ALGORITHM = {
        0x30, 0x0d, 0x06, 0x09, 0x2a, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xf7, 0x0d, 0x01, 0x01, 0x01, 0x05, 0x00 };

    private final RSAPublicKey publicKey;

    private RSAUtil2(RSAPublicKey publicKey) {
        this.publicKey = publicKey;
    }

    /**
     * Reads the private and public keys (PKCS#8 "PRIVATE KEY" or PKCS#1 "RSA PRIVATE KEY"; X.509 "PUBLIC KEY" or
     * PKCS#1 "RSA PUBLIC KEY") and checks that they form one pair.
     */
    public static RSAUtil2 fromPEMFiles(File keyFile, File pubFile) throws IOException, GeneralSecurityException {
        KeyFactory factory = KeyFactory.getInstance("RSA");
        RSAPrivateKey privateKey = (RSAPrivateKey) factory.generatePrivate(new PKCS8EncodedKeySpec(readPrivateKey(keyFile)));
        RSAPublicKey publicKey = (RSAPublicKey) factory.generatePublic(new X509EncodedKeySpec(readPublicKey(pubFile)));
        if (!privateKey.getModulus().equals(publicKey.getModulus())) {
            throw new GeneralSecurityException(keyFile + " and " + pubFile + " are not the two halves of one RSA key pair");
        }
        return new RSAUtil2(publicKey);
    }

    /** The text encrypted with the public key (RSA, PKCS#1 v1.5 padding), Base64-encoded. */
    public String encrypt(String text) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, publicKey);
        return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }

    private static byte[] readPrivateKey(File file) throws IOException {
        Matcher pem = readPem(file);
        byte[] der = Base64.getMimeDecoder().decode(pem.group(2).trim());
        switch (pem.group(1)) {
            case "PRIVATE KEY":
                return der;
            case "RSA PRIVATE KEY":
                // PrivateKeyInfo { version 0, rsaEncryption, OCTET STRING pkcs1 }
                return sequence(new byte[] { 0x02, 0x01, 0x00 }, RSA_ALGORITHM, tagged(0x04, der));
            default:
                throw new IOException(file + ": no RSA private key (found " + pem.group(1) + ")");
        }
    }

    private static byte[] readPublicKey(File file) throws IOException {
        Matcher pem = readPem(file);
        byte[] der = Base64.getMimeDecoder().decode(pem.group(2).trim());
        switch (pem.group(1)) {
            case "PUBLIC KEY":
                return der;
            case "RSA PUBLIC KEY":
                // SubjectPublicKeyInfo { rsaEncryption, BIT STRING pkcs1 }
                byte[] bits = new byte[der.length + 1];
                System.arraycopy(der, 0, bits, 1, der.length);
                return sequence(RSA_ALGORITHM, tagged(0x03, bits));
            default:
                throw new IOException(file + ": no RSA public key (found " + pem.group(1) + ")");
        }
    }

    private static Matcher readPem(File file) throws IOException {
        String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.US_ASCII);
        Matcher pem = PEM.matcher(text);
        if (!pem.find()) {
            throw new IOException(file + ": not a PEM file");
        }
        return pem;
    }

    private static byte[] sequence(byte[]... parts) {
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            content.write(part, 0, part.length);
        }
        return tagged(0x30, content.toByteArray());
    }

    /** DER encoding of tag, length and content. */
    private static byte[] tagged(int tag, byte[] content) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(tag);
        int length = content.length;
        if (length < 0x80) {
            out.write(length);
        } else {
            int bytes = length > 0xffffff ? 4 : length > 0xffff ? 3 : length > 0xff ? 2 : 1;
            out.write(0x80 | bytes);
            for (int i = bytes - 1; i >= 0; i--) {
                out.write(length >>> (8 * i));
            }
        }
        out.write(content, 0, content.length);
        return out.toByteArray();
    }
}
