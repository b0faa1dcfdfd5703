// RTM 即时通讯服务端的替身(stand-in): 真正的 RTM 服务在这里无法取得,
// 本类只按 RTMServerBean 发出和读取的内容写成, 在内存中保存部门、会员、状态和投递的消息.
// 手工启动: java stubs/rtm/RTMServer.java PORT ; 测试在进程内用空闲端口启动.
package rtm;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class RTMServer{

  //主命令服务(与 RTMServerBean 的取值相同)
  static final int COMM_ADD_BRANCH =    0xf0400001;
  static final int COMM_MOD_BRANCH =    0xf0400002;
  static final int COMM_DEL_BRANCH =    0xf0400004;
  static final int COMM_ADD_MEMBER =    0xf0400010;
  static final int COMM_MOD_MEMBER =    0xf0400020;
  static final int COMM_DEL_MEMBER =    0xf0400040;
  static final int COMM_CHAT_MSG   =    0xf0400008;
  static final int COMM_GET_USE_STATU = 0xf0400080;
  static final int COMM_SEND_LINK     = 0xf0400100;

  //部门: 名称 -> Parent, Name, Pos, Remark
  public final Map<String, Map<String,String>> branches=new ConcurrentHashMap<>();
  //会员: 登录名 -> Branch, TrueName 等字段
  public final Map<String, Map<String,String>> members=new ConcurrentHashMap<>();
  //会员状态: 登录名 -> Online, Busy 或 Offline, 测试可设置
  public final Map<String,String> status=new ConcurrentHashMap<>();
  //投递给各会员的消息
  public final Map<String, List<String>> inbox=new ConcurrentHashMap<>();

  //监听套接字
  private final ServerSocket server;

  //在指定端口监听, 0 表示任选空闲端口
  public RTMServer(int port) throws IOException {
    server=new ServerSocket(port);
  }

  public static void main(String[] args) throws Exception {
    RTMServer s=new RTMServer(Integer.parseInt(args[0]));
    System.out.println("RTM 服务替身监听端口 "+s.getPort());
    s.acceptLoop();
  }

  public int getPort(){
    return server.getLocalPort();
  }

  //在后台线程接受连接
  public void start(){
    Thread t=new Thread(this::acceptLoop);
    t.setDaemon(true);
    t.start();
  }

  public void close() throws IOException {
    server.close();
  }

  //每个连接一个线程
  private void acceptLoop(){
    while (!server.isClosed()){
      try {
        final Socket c=server.accept();
        Thread t=new Thread(() -> serve(c));
        t.setDaemon(true);
        t.start();
      } catch (IOException e) {
        System.out.println("停止监听:"+e.toString());
      }
    }
  }

  //一个连接上依次处理多个请求: 24 字节包头(小端整数), 然后是包体
  private void serve(Socket c){
    try {
      DataInputStream in=new DataInputStream(new BufferedInputStream(c.getInputStream()));
      OutputStream out=c.getOutputStream();
      byte[] head=new byte[24];
      while (true){
        try {
          in.readFully(head);
        } catch (EOFException e) {
          break;
        }
        ByteBuffer b=ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN);
        int comm=b.getInt(4);
        byte[] body=new byte[b.getInt(8)-24];
        in.readFully(body);
        String text=new String(body);
        System.out.println("请求 "+Integer.toHexString(comm)+": "+text);
        byte[] reply;
        try {
          reply=(handle(comm,parse(text))+"\n").getBytes("GB2312");
        } catch (IllegalStateException e) {
          System.out.println("拒绝: "+e.getMessage());
          reply=("ERROR\n"+e.getMessage()).getBytes("GB2312");
        }
        out.write(reply);
        out.flush();
      }
      c.close();
    } catch (IOException e) {
      System.out.println("连接断开:"+e.toString());
    }
  }

  //解析逗号分隔的 Key:value 字段, 值前的 [] 标记关键字段
  static Map<String,String> parse(String body){
    Map<String,String> f=new HashMap<>();
    for (String part : body.split(",")){
      int i=part.indexOf(':');
      if (i<0) continue;
      String v=part.substring(i+1);
      f.put(part.substring(0,i), v.startsWith("[]") ? v.substring(2) : v);
    }
    return f;
  }

  //拒绝请求, 原因随 ERROR 行返回
  private static String refuse(String reason){
    throw new IllegalStateException(reason);
  }

  //执行一条命令, 返回应答行
  synchronized String handle(int comm, Map<String,String> f){
    String name;
    switch (comm){
      case COMM_ADD_BRANCH:
        name=f.get("Name");
        String parent=f.get("Parent");
        if (branches.containsKey(name)) return refuse("部门已存在:"+name);
        if (!parent.isEmpty() && !branches.containsKey(parent)) return refuse("上级部门不存在:"+parent);
        branches.put(name,f);
        return "OK";
      case COMM_MOD_BRANCH:
        name=f.get("OldName");
        String newName=f.get("NewName");
        if (!branches.containsKey(name)) return refuse("部门不存在:"+name);
        if (!newName.equals(name) && branches.containsKey(newName)) return refuse("部门已存在:"+newName);
        Map<String,String> old=branches.remove(name);
        old.put("Name",newName);
        old.put("Pos",f.get("Pos"));
        old.put("Remark",f.get("Remark"));
        branches.put(newName,old);
        for (Map<String,String> sub : branches.values())
          if (name.equals(sub.get("Parent"))) sub.put("Parent",newName);
        for (Map<String,String> m : members.values())
          if (name.equals(m.get("Branch"))) m.put("Branch",newName);
        return "OK";
      case COMM_DEL_BRANCH:
        name=f.get("Name");
        if (branches.remove(name)==null) return refuse("部门不存在:"+name);
        return "OK";
      case COMM_ADD_MEMBER:
      case COMM_MOD_MEMBER:
        name=f.get("LoginName");
        if (!branches.containsKey(f.get("Branch"))) return refuse("部门不存在:"+f.get("Branch"));
        if (comm==COMM_ADD_MEMBER && members.containsKey(name)) return refuse("会员已存在:"+name);
        if (comm==COMM_MOD_MEMBER && !members.containsKey(name)) return refuse("会员不存在:"+name);
        members.put(name,f);
        status.putIfAbsent(name,"Offline");
        return "OK";
      case COMM_DEL_MEMBER:
        name=f.get("LoginName");
        if (members.remove(name)==null) return refuse("会员不存在:"+name);
        status.remove(name);
        return "OK";
      case COMM_GET_USE_STATU:
        name=f.get("LoginName");
        if (!members.containsKey(name)) return refuse("会员不存在:"+name);
        return status.get(name);
      case COMM_CHAT_MSG:
      case COMM_SEND_LINK:
        name=f.get("SendName");
        if (!members.containsKey(name)) return refuse("发送者不存在:"+name);
        String[] recv=f.get("RecvNames").split(";");
        for (String r : recv)
          if (!members.containsKey(r)) return refuse("接收者不存在:"+r);
        String msg=comm==COMM_CHAT_MSG ? f.get("Msg")
                  : f.get("Remark")+" "+f.get("Link1")+" "+f.get("Link2");
        for (String r : recv){
          inbox.computeIfAbsent(r, k -> new ArrayList<>()).add(name+": "+msg);
          System.out.println("投递给 "+r+": "+name+": "+msg);
        }
        return "OK";
      default:
        return refuse("未知命令:"+Integer.toHexString(comm));
    }
  }
}
