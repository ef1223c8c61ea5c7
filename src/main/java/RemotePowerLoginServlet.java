import com.decision.rp.ds.SystemResource;

import java.util.Properties;

public class RemotePowerLoginServlet extends LoginServlet {

	@Override
	protected boolean authorizate(String username, String password) {
		SystemResource resource = SystemResource.getSystemResource();
		Properties properties = resource.getProperties();
		String storedPassword = properties.getProperty(String.valueOf(String.valueOf((new StringBuffer(".users.")).append(username).append(".password"))));
		if (storedPassword != null && storedPassword.equals(password)) {
			String permissions = properties.getProperty(String.valueOf(String.valueOf((new StringBuffer(".users.")).append(username).append(".permissions.setup"))), "0");
			if (permissions.equals("1") == true) {
				return true;
			}
		}
		return false;
	}
}
