import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.HashMap;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;
import com.veldetro.cn.client.HandleHDFSClient;
import com.veldetro.cn.client.ServiceClient;
import com.veldetro.cn.util.ReplaceHandleUtil;
import com.veldetro.cn.util.RestUtil;
import com.veldetro.cn.util.WsUtil;

/** Every job of the library, run against the stand-in back end in stubs/. */
public class ClientsTest {

	private static final String[] NAMES = { "queryWs", "handleWs", "queryRest", "handleRest", "handleHDFSWs" };
	/**
	 * Expected both for a missing required field and, on the query side, for a refused connection.
	 */
	private static final String MISSING = "{retmsg=输入参数有误或者缺少必填参数, retcode=-3001}";

	private static HttpServer server;

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final ServiceClient service = new ServiceClient();
	private final HandleHDFSClient hdfs = new HandleHDFSClient();

	@BeforeClass
	public static void startStandIn() throws IOException {
		// Port 0 lets the system pick a free port, which pointAtStandIn reads back from the
		// server's address.
		server = BackendStub.start(0);
	}

	@AfterClass
	public static void stopStandIn() {
		server.stop(0);
	}

	@Before
	public void pointAtStandIn() {
		// Repeated before every test because two tests overwrite these properties, and system
		// properties outlive the test that sets them.
		pointAt(server.getAddress().getPort());
	}

	private static void pointAt(int port) {
		for (String name : NAMES) {
			System.setProperty(name, "http://localhost:" + port + "/" + name);
		}
	}

	/**
	 * Arguments alternate key and value, so param("jsondata", "x", "term", "a b") gives
	 * {jsondata=x, term=a b}; an odd count throws on the last key.
	 */
	private static HashMap<String, String> param(String... pairs) {
		HashMap<String, String> param = new HashMap<>();
		for (int i = 0; i < pairs.length; i += 2) {
			param.put(pairs[i], pairs[i + 1]);
		}
		return param;
	}

	private String records(String sid) {
		return service.resultClient("u", "p", sid, param("page", "1"), "json");
	}

	@Test
	public void resultClientReturnsTheRecordsOfTheSid() {
		new WsUtil().wsHandle("userid=u&pwd=p&sid=r&mod=insert&jsondata=%7Bname%3A%E5%BC%A0%E4%B8%89%7D");
		assertEquals("{retmsg=查询成功, retcode=0, data=[{name:张三}]}", records("r"));
	}

	@Test
	public void handleClientInsertsUpdatesAndDeletes() {
		// The record holds a space and an ampersand, so it comes back whole only if the client
		// encodes the form body before sending it.
		assertEquals("{retmsg=操作成功, retcode=0, count=1}",
				service.handleClient("u", "p", "h", param("jsondata", "{name:a b&c}"), "insert"));
		assertEquals("{retmsg=查询成功, retcode=0, data=[{name:a b&c}]}", records("h"));
		// Update replaces every record containing the term, here the one record holding "a b";
		// delete then removes the record that now holds 李四.
		service.handleClient("u", "p", "h", param("jsondata", "{name:李四}", "term", "a b"), "update");
		assertEquals("{retmsg=查询成功, retcode=0, data=[{name:李四}]}", records("h"));
		service.handleClient("u", "p", "h", param("term", "李四"), "delete");
		assertEquals("{retmsg=查询成功, retcode=0, data=[]}", records("h"));
	}

	@Test
	public void wsResultQueriesWithTheCallersBody() {
		service.handleClient("u", "p", "w", param("jsondata", "x"), "insert");
		assertEquals("{retmsg=查询成功, retcode=0, data=[x]}", new WsUtil().wsResult("userid=u&pwd=p&sid=w"));
	}

	@Test
	public void wsHandleDeletesWithTheCallersBody() {
		service.handleClient("u", "p", "wd", param("jsondata", "x"), "insert");
		assertEquals("{retmsg=操作成功, retcode=0, count=1}",
				new WsUtil().wsHandle("userid=u&pwd=p&sid=wd&mod=delete&term=x"));
		assertEquals("{retmsg=查询成功, retcode=0, data=[]}", records("wd"));
	}

	@Test
	public void restResultQueriesTheSharedStore() {
		service.handleClient("u", "p", "q", param("jsondata", "y"), "insert");
		assertEquals("{retmsg=查询成功, retcode=0, data=[y]}", new RestUtil().restResult("userid=u&pwd=p&sid=q"));
	}

	@Test
	public void restHandleUpdates() {
		service.handleClient("u", "p", "ru", param("jsondata", "old"), "insert");
		assertEquals("{retmsg=操作成功, retcode=0, count=1}",
				new RestUtil().restHandle("userid=u&pwd=p&sid=ru&mod=update&jsondata=new&term=old"));
		assertEquals("{retmsg=查询成功, retcode=0, data=[new]}", records("ru"));
	}

	@Test
	public void uploadClientStoresEveryFile() throws IOException {
		File first = write("a.txt", "甲");
		File second = write("b.txt", "乙");
		assertEquals("{retmsg=上传成功, retcode=0, files=[a.txt, b.txt]}",
				hdfs.uploadClient("{}", new String[] { first.getPath(), second.getPath() }, "up", "u", "p"));
	}

	@Test
	public void downLoadClientReturnsTheUploadedBytes() throws IOException {
		File file = write("c.bin", "数据");
		hdfs.uploadClient("{}", new String[] { file.getPath() }, "down", "u", "p");
		try (InputStream in = hdfs.downLoadClient("c.bin", "down", "u", "p")) {
			assertArrayEquals(Files.readAllBytes(file.toPath()), in.readAllBytes());
		}
	}

	@Test
	public void missingFieldGivesTheMissingParameterMessage() {
		assertEquals(MISSING, records(""));
		assertEquals(MISSING, new WsUtil().wsResult("userid=u&sid=s"));
		assertEquals(MISSING, service.handleClient("u", "p", "s", param("term", "x"), "update"));
		assertEquals(MISSING, new RestUtil().restHandle("userid=u&pwd=p&sid=s&mod=insert"));
	}

	@Test
	public void notOkAnswerGivesTheStatusCode() throws IOException {
		System.setProperty("queryRest", "http://localhost:" + server.getAddress().getPort() + "/none");
		assertEquals("请求失败:404", new RestUtil().restResult("userid=u&pwd=p&sid=s"));
		System.setProperty("handleHDFSWs", "http://localhost:" + server.getAddress().getPort() + "/none");
		assertEquals("请求失败:404", hdfs.uploadClient("{}", new String[] { write("f.txt", "f").getPath() }, "n", "u", "p"));
	}

	@Test
	public void noServerListeningGivesAnErrorMessage() throws IOException {
		// Binding port 0 and closing the socket at once leaves a port that nothing listens on, so
		// the clients' connections are refused.
		try (ServerSocket socket = new ServerSocket(0)) {
			pointAt(socket.getLocalPort());
		}
		assertEquals(MISSING, records("s"));
		assertEquals("连接被拒", hdfs.uploadClient("{}", new String[] { write("d.txt", "d").getPath() }, "c", "u", "p"));
	}

	@Test
	public void missingFilesAreReported() {
		assertEquals("文件获取有误", hdfs.uploadClient("{}", new String[] { "/no/such/e.txt" }, "m", "u", "p"));
		// The failed upload stored nothing, so the download finds no file and is expected to give
		// null.
		assertNull(hdfs.downLoadClient("e.txt", "m", "u", "p"));
	}

	@Test
	public void replaceHandleUtilRenamesByMod() {
		assertEquals("userid1=u&pwd1=p&mod=insert&jsondata1=j&term=t",
				ReplaceHandleUtil.handleUtil("userid=u&pwd=p&mod=insert&jsondata=j&term=t"));
		assertEquals("userid2=u&pwd2=p&mod=update&jsondata2=j&term2=t",
				ReplaceHandleUtil.handleUtil("userid=u&pwd=p&mod=update&jsondata=j&term=t"));
		assertEquals("userid3=u&pwd3=p&mod=delete&jsondata=j&term3=t",
				ReplaceHandleUtil.handleUtil("userid=u&pwd=p&mod=delete&jsondata=j&term=t"));
	}

	private File write(String name, String text) throws IOException {
		File file = new File(folder.getRoot(), name);
		Files.write(file.toPath(), text.getBytes("UTF-8"));
		return file;
	}
}
