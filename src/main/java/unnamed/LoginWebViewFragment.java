package unnamed;

import com.valnomex.whitelabel.main.fragments.webviews.WebViewFragment;

public class LoginWebViewFragment extends WebViewFragment
{
    public void closeWithAnimation()
    {
        super.loadUrl("https://www.publisher.example/api/v11/user/login", true);
    }
}
