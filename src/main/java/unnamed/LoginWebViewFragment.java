/*
 * Loads the login page, resolved by AppConfig from "user/login", with useCache true.
 */
package unnamed;

import com.valnomex.whitelabel.main.fragments.webviews.WebViewFragment;

public class LoginWebViewFragment extends WebViewFragment
{
    public void loadLoginPage()
    {
        super.loadUrl(AppConfig.resolve("user/login"), true);
    }
}
