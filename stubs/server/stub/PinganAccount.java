/*
 * Stand-in for the pingan account endpoints on the user server (https://cloud.example/co/): the
 * SMS code for a phone (register/sendPhoneCode.ajax; the "SMS" lands in `codes` and the log), the
 * company sign-up (register/new_reg/outside: the phone becomes a user who logs in), the first-login
 * profile (mobile/userprofile/updateforfirst), the password change (profile-edit/changepwd/jsonp)
 * and the reset by an SMS code (findpassword/sendPhoneVerification, findpassword/phone/reset).
 * The app encrypts passwords with RsaUtils' public key; PRIVATE_KEY is its private half.
 */
package stub;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;

import javax.crypto.Cipher;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class PinganAccount {

    static final String[] PATHS = { "/co/register/sendPhoneCode.ajax", "/co/register/new_reg/outside",
            "/co/mobile/userprofile/updateforfirst", "/co/profile-edit/changepwd/jsonp", "/co/findpassword/*" };

    /** The private half of RsaUtils' public key, PKCS#8, Base64. */
    private static final String PRIVATE_KEY = "MIICeAIBADANBgkqhkiG9w0BAQEFAASCAmIwggJeAgEAAoGBAMPlIN3A3Se5Y231TPo/go2vfWH+kZqdVDfSYPJWiKii8nc3"
            + "d/XXfzkdh9PK9qj65h6JT2pBsdRXpJrTqMwciNVZw/b3I1fK/Co2+AKOJh7lljn9Ov3lfG7LWMUgXrZ5831StdbvlbAj34yA"
            + "yhGQx8tauDxMvvH/kRxLs9/Ua/MjAgMBAAECgYB0jlZZ2zE7O5Evka61jyhMyUffEKrtxgKgHCrWxioVvK5rxLM5sXjfMPTq"
            + "TW8p5+8X6Dc6T9BRObyU6q8akzfOP1WrgZT5WXkWGfWTeiggC8EbVTMtFMAddf2aiXdx19b6bMYxhoF5aDnXYplMjuDPwIYu"
            + "nurp3DFE0VtfGmM/QQJBAOGlZ2uoxCAgqvr7N3l1UDbtBzJdmuTOr0XyUX30cu6PVIcI0bBlaXeggrs9W5spvFyq5O4sqOn2"
            + "VL7lN7m24LMCQQDePy8ORA3T/dXY+Xz4isSL6Slm/jKDYdqiYn78LGYU6W3tiN77E1ZuWvShDmdO6DbEqQuMXA1z6V7Ruf/y"
            + "dfvRAkEArIwyOJZWW4b/mGrwMdWuoEHCxhXkM2GFkERLYrjCBoDeD2CEEJKMAulf7tRtr4pLusUHyMWn6Tjv9wYLBd29lwJB"
            + "AIm/x76j155Jej4dhKPX/rJpNcwsScq83/I98k8ChdL4S7YqW2prNer4XR9l+goiS6/gxtOcSopJXwfGrSjuj8ECQQCp5B+H"
            + "k+IFTztDe8WEeFjOllHnFDREQ1gx2HH2jNsND5LzLVTTtlhV58TEGRCJzq2WixTMZWebk2/PgpH5MiBU";

    /** the last SMS code sent to each phone */
    public final Map<String, String> codes = new LinkedHashMap<String, String>();
    /** the companies signed up: userId (the phone) -> orgName, orgNo */
    public final Map<String, JsonObject> companies = new LinkedHashMap<String, JsonObject>();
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
        if ("register/sendPhoneCode.ajax".equals(path) || "findpassword/sendPhoneVerification".equals(path)) {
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
            String password = decrypt(request.getParameter("userPwd"));
            if (password == null) {
                return Pingan.code(3, "密码未加密");
            }
            JsonObject company = new JsonObject();
            company.addProperty("orgName", request.getParameter("orgName"));
            company.addProperty("orgNo", request.getParameter("orgNoNew") != null ? request.getParameter("orgNoNew") : request.getParameter("orgNoOld"));
            companies.put(phone, company);
            Cloud.User user = new Cloud.User();
            user.id = phone;
            user.mobile = phone;
            user.name = request.getParameter("userName");
            user.password = password;
            user.dept = cloud.depts.get(0).name;
            synchronized (cloud) {
                cloud.users.add(user);
            }
            codes.remove(phone);
            StubServer.log("company signed up: " + company.get("orgName").getAsString() + " by " + phone);
            return Pingan.code(0, "");
        }
        if ("findpassword/phone/reset".equals(path)) {
            String phone = request.getParameter("phoneNum");
            if (!request.getParameter("phoneVification").equals(codes.get(phone))) {
                return Pingan.code(1, "手机验证码错误");
            }
            Cloud.User user = cloud.user(phone);
            if (user == null) {
                return Pingan.code(2, "该手机号未注册");
            }
            String password = decrypt(request.getParameter("newpwd"));
            if (password == null) {
                return Pingan.code(3, "密码未加密");
            }
            user.password = password;
            codes.remove(phone);
            StubServer.log("password of " + user.id + " reset");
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
        String password = decrypt(request.getParameter("newPwd"));
        if (password == null) {
            return Pingan.code(2, "新密码未加密");
        }
        me.password = password;
        StubServer.log("password of " + me.id + " changed");
        return Pingan.code(0, "");
    }

    /** The text RsaUtils encrypted (RSA, PKCS#1 padding, Base64), or null when it is not such. */
    private static String decrypt(String text) {
        try {
            PrivateKey key = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(PRIVATE_KEY)));
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, key);
            return new String(cipher.doFinal(Base64.getDecoder().decode(text)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }
}
