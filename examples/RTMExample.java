// RTMServerBean 作为库使用的示例: java -cp target/classes examples/RTMExample.java HOST PORT
import rtm.RTMServerBean;

public class RTMExample{

  public static void main(String[] args){
    RTMServerBean bean=new RTMServerBean();
    // Stops before any request if no connection to host args[0] on port args[1] can be opened.
    if (!bean.OpenSocket(args[0], Integer.parseInt(args[1]))) return;
    // An empty first argument adds 研发部 with no parent department, so the member below has a branch
    // to join.
    System.out.println("增加部门: "+bean.AddBrach("", "研发部", "1", "示例部门"));
    System.out.println("增加成员: "+bean.AddEmployee("研发部", "1", "zhangsan", "123456", "张三",
                                                   "男", "1", "1", "1", "1", "1"));
    System.out.println("成员状态: "+bean.Get_Use_Staut("zhangsan"));
    System.out.println("发送消息: "+bean.Send_Chat_Msg("zhangsan", "zhangsan", "你好"));
    bean.CloseSocket();
  }
}
