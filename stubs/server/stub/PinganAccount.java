/*
 * Stand-in for the pingan account endpoints on the user server (https://cloud.example/co/): the
 * SMS code for a phone (register/sendPhoneCode.ajax; the "SMS" lands in `codes` and the log), the
 * company sign-up (register/new_reg/outside), the first-login profile
 * (mobile/userprofile/updateforfirst) and the password change (profile-edit/changepwd/jsonp).
 * The app encrypts new passwords with RsaUtils' public key; the matching private key is not
 * known here, so the stub keeps each such password as the cipher text it got (`rsaPasswords`)
 * and a changed password does not replace the one used to log in.
 */
package stub;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class PinganAccount {

    static final String[] PATHS = { "/co/register/sendPhoneCode.ajax", "/co/register/new_reg/outside",
            "/co/mobile/userprofile/updateforfirst", "/co/profile-edit/changepwd/jsonp" };

    /** the last SMS code sent to each phone */
    public final Map<String, String> codes = new LinkedHashMap<String, String>();
    /** the companies signed up: userId (the phone) -> orgName, orgNo, userPwd (RSA cipher text) */
    public final Map<String, JsonObject> companies = new LinkedHashMap<String, JsonObject>();
    /** the RSA cipher text of each user's changed password */
    public final Map<String, String> rsaPasswords = new LinkedHashMap<String, String>();
    private final Cloud cloud;
    private final Random random = new Random();

    public PinganAccount(Cloud cloud) {
        this.cloud = cloud;
    }

    HttpServlet servlet() {
        return new HttpServlet() {
            @Override
            protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
                JsonObject out;
                synchronized (PinganAccount.this) {
                    out = answer(request.getRequestURI().substring("/co/".length()), request);
                }
                Cloud.write(response, out);
            }
        };
    }

    private JsonObject answer(String path, HttpServletRequest request) {
        if ("register/sendPhoneCode.ajax".equals(path)) {
            String code = String.format("%06d", random.nextInt(1000000));
            codes.put(request.getParameter("phoneNum"), code);
            StubServer.log("sms to " + request.getParameter("phoneNum") + ": " + code);
            return Pingan.code(0, "");
        }
        if ("register/new_reg/outside".equals(path)) {
            String phone = request.getParameter("userId");
            if (!request.getParameter("verificationCode").equals(codes.get(phone))) {
                return Pingan.code(1, "手机验证码错误");
            }
            if (companies.containsKey(phone) || cloud.user(phone) != null) {
                return Pingan.code(2, "该手机号已注册");
            }
            if (!isCipher(request.getParameter("userPwd"))) {
                return Pingan.code(3, "密码未加密");
            }
            JsonObject company = new JsonObject();
            company.addProperty("orgName", request.getParameter("orgName"));
            company.addProperty("orgNo", request.getParameter("orgNoNew") != null ? request.getParameter("orgNoNew") : request.getParameter("orgNoOld"));
            company.addProperty("userPwd", request.getParameter("userPwd"));
            companies.put(phone, company);
            codes.remove(phone);
            StubServer.log("company signed up: " + company.get("orgName").getAsString() + " by " + phone);
            return Pingan.code(0, "");
        }
        String session = cloud.session(request);
        Cloud.User me = session == null ? null : cloud.sessions.get(session);
        if (me == null) {
            return Pingan.code(-1, "未登录");
        }
        if ("mobile/userprofile/updateforfirst".equals(path)) {
            String phone = request.getParameter("mobilephone");
            boolean needsPhone = "2".equals(request.getParameter("role")) || "4".equals(request.getParameter("role"));
            if (needsPhone && !request.getParameter("phoneVerification").equals(codes.get(phone))) {
                return Pingan.code(1, "手机验证码错误");
            }
            if (!request.getParameter("username").isEmpty()) {
                me.name = request.getParameter("username");
            }
            if (needsPhone) {
                me.mobile = phone;
            }
            for (String key : new String[] {"position", "telephone", "email"}) {
                if (!request.getParameter(key).isEmpty()) {
                    me.profile.addProperty(key, request.getParameter(key));
                }
            }
            return Pingan.code(0, "");
        }
        if (!me.password.equals(request.getParameter("oldPwd"))) {
            return Pingan.code(1, "原密码错误");
        }
        if (!isCipher(request.getParameter("newPwd"))) {
            return Pingan.code(2, "新密码未加密");
        }
        rsaPasswords.put(me.id, request.getParameter("newPwd"));
        StubServer.log("password of " + me.id + " changed (RSA cipher text kept, not readable here)");
        return Pingan.code(0, "");
    }

    /** One block of RSA-1024 cipher text, Base64: what RsaUtils sends. */
    private static boolean isCipher(String text) {
        try {
            return text != null && Base64.getDecoder().decode(text).length == 128;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }
}
