/*
 * Encrypts and decrypts strings with AES and carries the ciphertext as Base64 text. Both methods
 * derive the key the same way: the password bytes seed a SecureRandom (SecureRandomImpl on API 17
 * and up, SHA1PRNG below), and a KeyGenerator uses it to make a 128-bit key. Decryption only
 * succeeds when the seeded generator gives the same output for the same seed on both sides.
 */
package cn.lormerel.ares.framework.util;

import android.os.Build;
import android.util.Base64;

import cn.lormerel.ares.framework.crypto.SecureRandomImpl;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

// AES加密相关的工具方法
public class AESUtil {

    /**
     * 使用AES加密原始字符串string -> bytes[] ==加密==》 bytes[] -> encodededToString
     *
     * @param content 需要加密的内容
     * @param password 加密密码
     * @return Base64 编码的密文；内容为 null 或空白时原样返回；失败时返回 null
     */
    public static String encrypt(String content, String password) {
        // A whitespace-only string such as "  " is returned unchanged rather than encrypted, and
        // decrypt's matching check also returns it untouched.
        if (content == null || "".equals(content.trim())) {
            return content;
        }

        try {
            // 由密码派生 AES 密钥
            KeyGenerator kgen = KeyGenerator.getInstance("AES");

            SecureRandom sr;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                sr = new SecureRandomImpl();
            } else {
                sr = SecureRandom.getInstance("SHA1PRNG");
            }
            // A null password throws NullPointerException here, which is not caught. getBytes uses
            // the platform default charset, so both sides need the same charset for the seed to
            // match.
            sr.setSeed(password.getBytes());
            kgen.init(128, sr);

            SecretKey secretKey = kgen.generateKey();
            byte[] enCodeFormat = secretKey.getEncoded();

            SecretKeySpec key = new SecretKeySpec(enCodeFormat, "AES");
            // Only the algorithm name is given, so the mode and padding are the provider's
            // defaults, and decrypt must use the same transformation string.
            Cipher cipher = Cipher.getInstance("AES");
            byte[] byteContent = content.getBytes("utf-8");
            cipher.init(Cipher.ENCRYPT_MODE, key);// 初始化
            byte[] result = cipher.doFinal(byteContent);

            // Base64.DEFAULT wraps long output with line breaks, and decrypt's Base64.decode
            // accepts them.
            return Base64.encodeToString(result, Base64.DEFAULT);// Base64 编码
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        }

        // Reached only after one of the checked exceptions above has been printed. Unchecked
        // exceptions propagate to the caller.
        return null;
    }

    /**
     * AES解密,解密的流程和加密刚好完全相反。不过需要注意的是加密和解密的key必须是相同的。
     * encodedToString -> byte[] ==解密==》 byte[] -> new String((bytes)
     *
     * @param content 待解密内容
     * @param password 解密密钥
     * @return 明文；内容为 null 或空白时原样返回；失败时返回 null
     */
    public static String decrypt(String content, String password) {
        if (content == null || "".equals(content.trim())) {
            return content;
        }

        try {
            KeyGenerator kgen = KeyGenerator.getInstance("AES");
            SecureRandom sr;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                sr = new SecureRandomImpl();
            } else {
                sr = SecureRandom.getInstance("SHA1PRNG");
            }
            sr.setSeed(password.getBytes());
            kgen.init(128, sr);

            SecretKey secretKey = kgen.generateKey();

            byte[] enCodeFormat = secretKey.getEncoded();

            SecretKeySpec key = new SecretKeySpec(enCodeFormat, "AES");

            Cipher cipher = Cipher.getInstance("AES");// 创建密码器
            cipher.init(Cipher.DECRYPT_MODE, key);// 初始化

            // Malformed Base64 makes Base64.decode throw IllegalArgumentException, which the catch
            // blocks below do not handle.
            byte[] btext = Base64.decode(content, Base64.DEFAULT);

            // Ciphertext that is not a whole number of blocks, or that fails the padding check
            // under the derived key, raises an exception here that ends in the null return.
            byte[] result = cipher.doFinal(btext);

            return new String(result, "utf-8"); // 明文
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return null;
    }
}
