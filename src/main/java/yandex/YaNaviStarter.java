/*
 * Opens a route between two coordinates in Yandex Navigator, or the app's market page when it is
 * not installed. buildRoute assembles the route URI, signs its full text with sha256rsa using the
 * PRIVATE_KEY field, appends the signature as the last parameter and starts the activity. Signing
 * must come after every other parameter is in place, since the signature covers the exact URI
 * text.
 */
package yandex;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.util.Base64;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class YaNaviStarter {

    private final String PRIVATE_KEY = "YOUR_PRIVATE_KEY";

    /**
     * Strips PEM header and footer lines and all whitespace, Base64-decodes the rest as a PKCS#8
     * RSA key, and signs the data's bytes (platform default charset) with SHA256withRSA. Returns
     * unwrapped Base64; any failure is printed and yields null.
     */
    public String sha256rsa(String privateKey, String dataToSign) throws SecurityException {
        String privateKeyStr = privateKey.replaceAll("-----\\w+ PRIVATE KEY-----", "").replaceAll("\\s", "");
        try {
            byte[] decoded = Base64.decode(privateKeyStr, Base64.DEFAULT);

            KeyFactory kf = KeyFactory.getInstance("RSA");
            PKCS8EncodedKeySpec keySpecX509 = new PKCS8EncodedKeySpec(decoded);
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initSign(kf.generatePrivate(keySpecX509));
            signature.update(dataToSign.getBytes());
            byte[] signatureBytes = signature.sign();
            return Base64.encodeToString(signatureBytes, Base64.NO_WRAP);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public void buildRoute(Context context, String latFrom, String lonFrom, String latTo, String lonTo){
        String action = "ru.yandex.yandexnavi.action.BUILD_ROUTE_ON_MAP";
        final String YANAVI_PACKAGE = "ru.yandex.yandexnavi";

        Intent i = new Intent(action);
        i.setPackage(YANAVI_PACKAGE);
        PackageManager manager = context.getPackageManager();
        List<ResolveInfo> infos = manager.queryIntentActivities(i, 0);
        // No activity in the navigator package answers the action, so the user is sent to the
        // store listing instead.
        if (infos == null || infos.size() == 0) {
            // Яндекс.Навигатор не установлен - пользователь будет перенаправлен на маркет
            i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse("market://details?id="+YANAVI_PACKAGE));
        }
        else{
            Uri uri = Uri.parse("yandexnavi://build_route_on_map");
            Uri.Builder builder = uri.buildUpon();
            builder.appendQueryParameter("lat_to", latTo);
            builder.appendQueryParameter("lon_to", lonTo);
            builder.appendQueryParameter("lat_from", latFrom);
            builder.appendQueryParameter("lon_from", lonFrom);
            String clientId = "YOUR_CLIENT_ID"; // получается в Яндексе
            builder.appendQueryParameter("client", clientId);
            uri = builder.build();
            String signature = sha256rsa(PRIVATE_KEY, uri.toString());
            // A null or blank signature means signing failed, so nothing is started.
            if (StringUtils.isBlank(signature)) return;
            builder = uri.buildUpon();
            builder.appendQueryParameter("signature", signature);
            uri = builder.build();
            i = new Intent(Intent.ACTION_VIEW, uri);
            // Pinning the package keeps the signed URI from going to another app that handles the
            // scheme.
            i.setPackage(YANAVI_PACKAGE);
        }
        context.startActivity(i);
    }
}
