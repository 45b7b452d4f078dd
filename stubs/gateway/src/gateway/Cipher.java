package gateway;

/**
 * The browser's request cipher: XTEA (32 cycles, delta 0x9E3779B9) in counter mode under a
 * 16-byte key made of the session int written four times big-endian. Keystream block i is the
 * encryption of 00 00 00 00 followed by i big-endian; byte j is XORed with byte j % 8 of block
 * j / 8, so the same call encrypts and decrypts. Without a key (-1) the body is plain.
 */
final class Cipher {
    /** Whether new sessions get a key (gateway.encrypt, default true). */
    static final boolean ENABLED = Boolean.parseBoolean(System.getProperty("gateway.encrypt", "true"));
    private static final int DELTA = 0x9E3779B9;

    private Cipher() {
    }

    static byte[] decrypt(byte[] data, int key) {
        if (key == -1) {
            return data;
        }
        int[] k = {key, key, key, key};
        byte[] out = new byte[data.length];
        int[] v = new int[2];
        for (int j = 0; j < data.length; j += 8) {
            v[0] = 0;
            v[1] = j / 8;
            block(v, k);
            for (int n = 0; n < 8 && j + n < data.length; n++) {
                int word = v[n / 4];
                out[j + n] = (byte) (data[j + n] ^ (word >>> (24 - 8 * (n % 4))));
            }
        }
        return out;
    }

    private static void block(int[] v, int[] k) {
        int v0 = v[0], v1 = v[1], sum = 0;
        for (int i = 0; i < 32; i++) {
            v0 += (((v1 << 4) ^ (v1 >>> 5)) + v1) ^ (sum + k[sum & 3]);
            sum += DELTA;
            v1 += (((v0 << 4) ^ (v0 >>> 5)) + v0) ^ (sum + k[(sum >>> 11) & 3]);
        }
        v[0] = v0;
        v[1] = v1;
    }
}
