/*
 * Runs RTMServerBean against an in-process RTMServer and checks each request by reading the
 * server's public maps (branches, members, status, inbox) directly. setUp builds a new server and
 * connects the bean before every test, and tearDown closes both, so each test starts with empty
 * server state.
 */
package rtm;

import static org.junit.Assert.*;

import java.net.ServerSocket;
import java.util.Arrays;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

public class RTMServerBeanTest{

  private RTMServer server;
  private RTMServerBean bean;

  //应答不来时判失败而不是挂起
  @Rule
  public Timeout timeout=Timeout.seconds(10);

  @Before
  public void setUp() throws Exception {
    // Port 0 lets the server pick a free port, which getPort then hands to OpenSocket.
    server=new RTMServer(0);
    server.start();
    bean=new RTMServerBean();
    assertTrue(bean.OpenSocket("localhost", server.getPort()));
  }

  @After
  public void tearDown() throws Exception {
    bean.CloseSocket();
    server.close();
  }

  //增加成员
  private void addMember(String branch, String login){
    // The true name is 名 plus the login, which addEmployee checks.
    assertTrue(bean.AddEmployee(branch, "1", login, "pw", "名"+login, "男", "1", "1", "1", "1", "1"));
  }

  @Test
  public void closeThenReopen() throws Exception {
    bean.CloseSocket();
    // With the socket closed, the request returns false instead of throwing, and the same bean can
    // then be reopened and used again.
    assertFalse(bean.AddBrach("", "研发部", "1", ""));
    assertTrue(bean.OpenSocket("localhost", server.getPort()));
    assertTrue(bean.AddBrach("", "研发部", "1", ""));
  }

  @Test
  public void addBranch(){
    assertTrue(bean.AddBrach("", "研发部", "1", "备注"));
    assertTrue(bean.AddBrach("研发部", "测试组", "2", ""));
    assertEquals("研发部", server.branches.get("测试组").get("Parent"));
  }

  @Test
  public void modBranchCarriesSubsAndMembers(){
    bean.AddBrach("", "研发部", "1", "");
    bean.AddBrach("研发部", "测试组", "1", "");
    addMember("研发部", "li");
    // Renaming 研发部 must re-key the record and also rewrite the Parent of 测试组 and the Branch of
    // member li, which the following asserts check.
    assertTrue(bean.ModBrach("研发部", "技术部", "3", "新备注"));
    assertFalse(server.branches.containsKey("研发部"));
    assertEquals("新备注", server.branches.get("技术部").get("Remark"));
    assertEquals("技术部", server.branches.get("测试组").get("Parent"));
    assertEquals("技术部", server.members.get("li").get("Branch"));
  }

  @Test
  public void delBranch(){
    bean.AddBrach("", "研发部", "1", "");
    assertTrue(bean.DelBrach("研发部"));
    assertFalse(server.branches.containsKey("研发部"));
  }

  @Test
  public void addEmployee(){
    bean.AddBrach("", "研发部", "1", "");
    addMember("研发部", "li");
    assertEquals("名li", server.members.get("li").get("TrueName"));
  }

  @Test
  public void modEmployee(){
    bean.AddBrach("", "研发部", "1", "");
    bean.AddBrach("", "市场部", "2", "");
    addMember("研发部", "li");
    assertTrue(bean.ModEmployee("市场部", "2", "li", "pw", "李四", "男", "2", "0", "0", "0", "0"));
    assertEquals("市场部", server.members.get("li").get("Branch"));
    assertEquals("李四", server.members.get("li").get("TrueName"));
  }

  @Test
  public void delEmployee(){
    bean.AddBrach("", "研发部", "1", "");
    addMember("研发部", "li");
    assertTrue(bean.DelEmployee("li"));
    assertFalse(server.members.containsKey("li"));
  }

  @Test
  public void memberStatus(){
    bean.AddBrach("", "研发部", "1", "");
    addMember("研发部", "li");
    // The server gives a new member the status Offline, which the bean reports as 2. Online gives
    // 0 and Busy gives 1. An unknown login is refused by the server and gives -1.
    assertEquals(2, bean.Get_Use_Staut("li"));
    server.status.put("li", "Online");
    assertEquals(0, bean.Get_Use_Staut("li"));
    server.status.put("li", "Busy");
    assertEquals(1, bean.Get_Use_Staut("li"));
    assertEquals(-1, bean.Get_Use_Staut("nobody"));
  }

  @Test
  public void chatDeliveredToEachRecipient(){
    bean.AddBrach("", "研发部", "1", "");
    addMember("研发部", "li");
    addMember("研发部", "wang");
    addMember("研发部", "zhao");
    // Recipients are joined with semicolons, and the server appends "sender: text" to each
    // recipient's inbox.
    assertTrue(bean.Send_Chat_Msg("li", "wang;zhao", "你好"));
    assertEquals(Arrays.asList("li: 你好"), server.inbox.get("wang"));
    assertEquals(Arrays.asList("li: 你好"), server.inbox.get("zhao"));
  }

  @Test
  public void noticeLink(){
    bean.AddBrach("", "研发部", "1", "");
    addMember("研发部", "li");
    addMember("研发部", "wang");
    assertTrue(bean.Send_Notice_Link("li", "wang", "http://a/1", "http://a/2", "通知"));
    // The server builds the delivered text from the remark, the first link and the second link,
    // joined by spaces.
    assertEquals(Arrays.asList("li: 通知 http://a/1 http://a/2"), server.inbox.get("wang"));
  }

  @Test
  public void refusalLeavesDecodedReasonInError(){
    // The server answers with an ERROR line followed by the GB2312-encoded reason. The bean must
    // return false and leave that reason in Error as readable text.
    assertFalse(bean.AddEmployee("无此部门", "1", "li", "pw", "李", "男", "1", "1", "1", "1", "1"));
    assertEquals("部门不存在:无此部门", bean.Error);
    assertFalse(server.members.containsKey("li"));
  }

  @Test
  public void openSocketFailsWhereNothingListens() throws Exception {
    // Binding port 0 and then closing it yields a port with nothing listening, so the connection
    // attempt should fail.
    ServerSocket s=new ServerSocket(0);
    int port=s.getLocalPort();
    s.close();
    assertFalse(new RTMServerBean().OpenSocket("localhost", port));
  }
}
