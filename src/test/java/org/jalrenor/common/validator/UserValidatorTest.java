/*
 * Checks UserValidator.validateEmail against two TestNG data sets. Each row of invalidEmails must
 * make the call throw IllegalArgumentException whose message starts with "invalid email ", and
 * each row of validEmails must pass without any exception. Every provider row holds one String,
 * which TestNG passes as the single test argument. Null and empty input are expected to pass while
 * a whitespace-only value is expected to fail, so together the sets pin down how blank input is
 * handled.
 */
package org.jalrenor.common.validator;

import org.testng.annotations.DataProvider;
import org.testng.annotations.Test;

public class UserValidatorTest {


    /**
     * Rejected inputs include malformed domains, repeated @ signs, quoted or escaped local parts,
     * embedded markup, an overlong local part, bracketed IP literals and a non-ASCII top-level
     * domain.
     */
    @DataProvider
    public static Object[][] invalidEmails() {
        return new Object[][]{
                {"not an email"},
                {"bla@bla."},
                {"email@::1"},
                {"abc@.com"},
                {"Abc.example.com"},
                {"A@b@c@example.com"},
                {"a\"b(c)d,e:f;g<h>i[j\\k]l@example.com"},
                {"just\"not\"right@example.com"},
                {"this is\"not\\allowed@example.com"},
                {"this\\ still\"not\\allowed@example.com"},
                {"i_like_underscore@but_its_not_allow_in_this_part.example.com"},
                {"sam.tester@mail.example<img src onerror='document.write(\"<script\nsrc=https://attacker.example/x.js></script>\")'>"},
                {"a".repeat(255) + "@example.com"}, // too long name, 255 chars combined with `@example.com` domain.
                {"      "}, // whitespaces will be trimmed.
                {"much.”more\\ unusual”@example.com"},
                {"\" \"@example.org"}, // space between the quotes
                {"\"john..doe\"@example.org"},
                {"very.unusual.”@”example.com"},
                {"\"(),:;<>@[\\]\"@example.com"},
                {"\"<script src=https://attacker.example/x.js></script>\"@stmpname.com"},
                {"xyz@[IPv6:2001::1]"},
                {"bla@bla.慈善"},
                {"email@[123.123.123.123]"},
                {"\"email\"@example.com"}
        };
    }

    /**
     * Accepted inputs include null, empty and padded strings, single-label and numeric domains,
     * and local parts built from plus signs, punctuation and underscores.
     */
    @DataProvider
    public static Object[][] validEmails() {
        return new Object[][]{
                {null},
                {""},
                {"test@test.com"},
                {"       test@test.com     "},
                {"superstar@ina.limo"},
                {"concrete@block.contractors"},
                {"email@example.com"},
                {"firstname.lastname@example.com"},
                {"email@subdomain.example.com"},
                {"firstname+lastname@example.com"},
                {"1234567890@example.com"},
                {"email@example-one.com"},
                {"_______@example.com"},
                {"email@example.name"},
                {"email@example.museum"},
                {"email@example.co.jp"},
                {"firstname-lastname@example.com"},
                {"simple@example.com"},
                {"very.common@example.com"},
                {"disposable.style.email.with+symbol@example.com"},
                {"other.email-with-hyphen@example.com"},
                {"fully-qualified-domain@example.com"},
                {"user.name+tag+sorting@example.com"},
                {"x@example.com"},
                {"example-indeed@strange-example.com"},
                {"mailhost!username@example.org"},
                {"user%example.com@example.org"},
                {"!#$%&'*+-/=?^_`~{|}@example.com"},
                {"user@localhost"},
                {"user@some.localhost"},
                {"user@localdomain"},
                {"user@some.localdomain"},
                {"12345678901234567890123456789012345678901234567890123789012345678901234567890+x@example.com"},
                {"bla@bla"},
                {"email@123.123.123.123"}, // valid but not routable domain.
                {"abc@com"} // valid but not routable domain.
        };
    }

    /**
     * The message regex is anchored at the start, so the row fails if nothing is thrown or if the
     * message has any other prefix.
     */
    @Test(dataProvider = "invalidEmails",
            expectedExceptions = IllegalArgumentException.class,
            expectedExceptionsMessageRegExp = "^invalid email .*")
    public void testInvalidEmails(String email) {
        UserValidator.validateEmail(email);
    }

    @Test(dataProvider = "validEmails")
    public void testValidEmails(String email) {
        // Passes only if no exception escapes, so the provider's null row requires validateEmail
        // to accept null without throwing.
        UserValidator.validateEmail(email);
    }
}
