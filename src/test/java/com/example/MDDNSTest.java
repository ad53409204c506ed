package com.example;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MDDNSTest {

	@Test
	public void nameThatIsNoMailPhoneOrNumberIsRefused() {
		assertEquals("\u6748\u64b3\u53c6\u9428\u52eb\u7159\u935a\u5d84\u7b09\u7ed7\ufe40\u608e\u7459\u52ec\u7278",
				MDDNS.ManageLoginServer("not a name!", "secret", "1234"));
	}
}
