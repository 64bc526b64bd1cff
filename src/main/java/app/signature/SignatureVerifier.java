package app.signature;

import java.io.ByteArrayOutputStream;

import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters;
import org.bouncycastle.crypto.signers.Ed25519Signer;

/**
 * Collects the signed bytes (reset, write) and checks an Ed25519 signature over them.
 */
public final class SignatureVerifier extends ByteArrayOutputStream {

    /** True if {@code sig} is a valid Ed25519 signature by {@code pk} of the bytes written so far. */
    public synchronized boolean verify(Ed25519PublicKeyParameters pk, byte[] sig) {
        Ed25519Signer signer = new Ed25519Signer();
        signer.init(false, pk);
        signer.update(buf, 0, count);
        boolean ok = signer.verifySignature(sig);
        reset();
        return ok;
    }
}
