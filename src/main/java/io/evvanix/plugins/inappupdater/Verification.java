/*
 * Checks a folder's files against a detached signature. verify collects every regular file under
 * the folder, keyed by relative path, in a TreeMap so the lines come in path order. It feeds one
 * "path hash" line per file into an RSA verifier and checks the decoded signature. Adding,
 * removing, renaming or changing any file changes the signed text.
 */
package io.evvanix.plugins.inappupdater;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Map;
import java.util.TreeMap;

/**
 * Checks the signature of an unpacked update. The signed data is one line per file of the folder,
 * "<path relative to the folder, '/'-separated> <SHA-256 hex of the file>\n", sorted by path; the
 * signature is SHA256withRSA, Base64.
 */
public class Verification {

    public byte[] readFileToByte(String path) throws IOException {
        return Files.readAllBytes(new File(path).toPath());
    }

    public boolean verify(String dir, String publicKeyText, String signatureText) throws GeneralSecurityException, IOException {
        // The MIME decoder ignores line breaks and other characters outside the Base64 alphabet,
        // so wrapped key text still decodes.
        PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getMimeDecoder().decode(publicKeyText)));
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initVerify(publicKey);

        // A TreeMap orders keys by String.compareTo, which the signer must match; for example
        // "a.js" sorts before "a/b.js" because '.' comes before '/'.
        Map<String, File> files = new TreeMap<String, File>();
        listFiles(new File(dir), "", files);
        for (Map.Entry<String, File> file : files.entrySet()) {
            // A fresh digest per file, so each hash covers only that file's bytes.
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            StringBuilder line = new StringBuilder(file.getKey()).append(' ');
            for (byte b : digest.digest(readFileToByte(file.getValue().getPath()))) {
                // Two lower-case hex digits per byte, so each SHA-256 hash is 64 characters long.
                line.append(String.format("%02x", b));
            }
            signature.update(line.append('\n').toString().getBytes(StandardCharsets.UTF_8));
        }
        // trim drops surrounding whitespace, such as a trailing newline in the signature text.
        return signature.verify(Base64.getMimeDecoder().decode(signatureText.trim()));
    }

    private void listFiles(File dir, String prefix, Map<String, File> files) {
        File[] children = dir.listFiles();
        // listFiles gives null when dir is not a readable folder; then nothing is added. Empty
        // folders add no line either.
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory()) {
                    listFiles(child, prefix + child.getName() + "/", files);
                } else {
                    files.put(prefix + child.getName(), child);
                }
            }
        }
    }
}
