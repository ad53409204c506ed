/*
 * What a library caller writes: gets the verify-code image, logs an account in with the code that the
 * user types, logs a domain in and prints its heartbeat messages until Enter is pressed.
 * java -cp target/classes examples/Example.java FOLDER ACCOUNT PASSWORD DOMAIN DOMAIN_PASSWORD
 */
import com.example.MAPI;
import com.example.MDDNS;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Arrays;

public class Example {
	public static void main(String[] args) throws Exception {
		MAPI.MessageListener(new MAPI.MessageListener() {
			public void putListener(int length, byte[] data) {
				if(data[0] == 0x41)
					System.out.println("heartbeat in " + data[1] + " of " + data[2] + " s");
				else if(data[0] == 0x42)
					System.out.println("heartbeat answered, address " + MAPI.IPADDR_STRING(MAPI.BUFF8_DWORD(1, data)));
				else
					System.out.println("frame " + Arrays.toString(Arrays.copyOf(data, length)));
			}
		});
		MAPI.INITIALIZE(args[0], null, 0);
		MDDNS.INITIALIZE(args[0], args[3]);

		System.out.println("verify code image: " + MDDNS.GetVerifyCode());
		System.out.print("verify code: ");
		BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
		String verifyCode = input.readLine();
		System.out.println("account login: " + MDDNS.ManageLoginServer(args[1], args[2], verifyCode));
		System.out.println("domain login: " + MDDNS.DomainUserLogin(args[3], args[4]));
		System.out.println("press Enter to stop");
		input.readLine();
		System.exit(0);
	}
}
