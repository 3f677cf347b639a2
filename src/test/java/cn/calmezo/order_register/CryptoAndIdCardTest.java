/*
 * Unit tests of Crypto's encrypt/decrypt pair and of IdCardValidator's messages, run without the
 * Robolectric base class or the test server.
 */
package cn.calmezo.order_register;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

import cn.calmezo.order_register.util.Crypto;
import cn.calmezo.order_register.util.IdCardValidator;

public class CryptoAndIdCardTest {

    @Test
    public void cryptoRoundTripsAndDecryptsNothingToNothing() {
        String secret = Crypto.encrypt("654321密码");
        assertNotEquals("654321密码", secret);
        assertEquals("654321密码", Crypto.decrypt(secret));
        // Values from encryptForStorage also decrypt with decrypt.
        assertEquals("111111", Crypto.decrypt(Crypto.encryptForStorage("111111")));
        assertEquals("", Crypto.decrypt(""));
    }

    @Test
    public void idCardNeedsEighteenDigitsAValidBirthDateAndItsCheckDigit() throws Exception {
        // An empty result means valid. The second number differs from the first only in its last
        // digit and is refused, and the 16-digit one fails the length check.
        assertEquals("", IdCardValidator.validate("110101198503120017"));
        assertEquals("身份证无效，不是合法的身份证号码", IdCardValidator.validate("110101198503120018"));
        assertEquals("身份证生日无效", IdCardValidator.validate("110101198502300017"));
        assertEquals("身份证号码长度应该为15位或18位", IdCardValidator.validate("1101011985031200"));
    }
}
