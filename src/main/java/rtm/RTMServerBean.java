/*
 * Client that drives a remote server over one TCP socket: OpenSocket connects and wraps the
 * streams, and each public operation (branch and member add, modify and delete, chat messages,
 * link notices, status lookup) formats its arguments into one comma-separated key:value string and
 * hands it to SendData. SendData frames that string behind a 24-byte header of six little-endian
 * ints, writes it, then reads one text line as the reply. "OK" means success, and anything else
 * fills the public Error field. The socket and streams are shared by every call, so OpenSocket
 * must succeed before any operation, and CloseSocket ends the session.
 */
package rtm;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Socket;

public class RTMServerBean{

   //服务连接套接字
   private Socket cSocket;
   //接收数据流对象句柄
   private DataInputStream is;
   //发送数据流对象句柄
   private DataOutputStream os;

   //构造函数
   public RTMServerBean() {
    // Any exception from setup is printed and swallowed, so construction never fails; the object
    // holds no connection until OpenSocket is called.
    try {
        jbInit();
    } catch (Exception e) {
      e.printStackTrace();
    }
   }

  //读取命令参数
  int ByteToInt(byte []pBuf)
  {
    // Reads pBuf[0..3] as a little-endian int, masking each byte to 0..255 so sign extension
    // cannot spread; e.g. {0x24,0,0,0} gives 36 and {0x01,0x00,0x40,0xf0} gives 0xf0400001. pBuf
    // needs at least four bytes.
    int ret=0;
    ret=((pBuf[0] & 0xff) | ((pBuf[1] & 0xff) << 8) | ((pBuf[2] & 0xff) << 16) | ((pBuf[3] & 0xff) << 24));
    return ret;
  }

  //写命令参数
  void IntToByte(int nInt,byte []pBuf)
  {
    // Low byte goes first, the inverse of ByteToInt; for negative codes such as 0xf0400001 the
    // shift copies the sign bit, but the 0xff mask keeps only the wanted byte, giving 01 00 40 f0.
    pBuf[3] =(byte)(0xff & (nInt >> 24));
    pBuf[2] =(byte)(0xff & (nInt >> 16));
    pBuf[1] =(byte)(0xff & (nInt >> 8));
    pBuf[0] =(byte)(0xff & (nInt));
  }

  //详细错误信息
  public String Error;

  //主命令服务
  int COMM_ADD_BRANCH =    0xf0400001;
  int COMM_MOD_BRANCH =    0xf0400002;
  int COMM_DEL_BRANCH =    0xf0400004;
  int COMM_ADD_MEMBER =    0xf0400010;
  int COMM_MOD_MEMBER =    0xf0400020;
  int COMM_DEL_MEMBER =    0xf0400040;
  int COMM_CHAT_MSG   =    0xf0400008;
  int COMM_GET_USE_STATU = 0xf0400080;
  int COMM_SEND_LINK     = 0xf0400100;


  //以下为添加部门的参数
  //Parent(上级部门名称),Name(部门名称),Pos(部门显示定位),  Remark(部门使用提醒)
  public boolean AddBrach(String Parent, String Name, String Pos, String Remark){
    String [] returnString=new String[1];
    String TempString="";
    boolean bol=true;

    // Only the Parent and Name keys carry the "[]" marker; values are appended without escaping,
    // so a comma or colon inside a value goes through unchanged.
    TempString=TempString.concat("Parent:[]").concat(Parent).concat(",");
    TempString=TempString.concat("Name:[]").concat(Name).concat(",");
    TempString=TempString.concat("Pos:").concat(Pos).concat(",");
    TempString=TempString.concat("Remark:").concat(Remark);
    returnString[0]=TempString;
    // False covers both a server refusal and an I/O failure; Error holds server text only in the
    // first case.
    bol=SendData(COMM_ADD_BRANCH,returnString);

    if (bol){
      return true;
    }
    else{
      System.out.println("增加部门失败!");
      return false;
    }
  }

  //以下为添加新会员的参数
  //Branch(会员所在的部门名称),Pos(会员在部门树中的定位),
  //LoginName(会员登录名称), Password(会员登录密码),
  //TrueName(会员在部门中所显示的名称),Sex(性别),Level(级别),
  //Video (是否开启视频互动), Voice (是否开启语音互动),
  //Group(是否组会话), Broadcast(是否广播会话)
  public boolean AddEmployee(String Branch, String Pos, String LoginName, String Password,
                             String Name,   String Sex, String Level,   String Video,
                             String Voice,  String Group, String Broadcast){
    String [] returnString=new String[1];
    String TempString="";
    boolean bol=true;

    // Same field layout as ModEmployee, differing only in the command code sent.
    TempString=TempString.concat("Branch:[]").concat(Branch).concat(",");
    TempString=TempString.concat("Pos:").concat(Pos).concat(",");
    TempString=TempString.concat("LoginName:[]").concat(LoginName).concat(",");
    TempString=TempString.concat("Password:").concat(Password).concat(",");
    TempString=TempString.concat("TrueName:").concat(Name).concat(",");
    TempString=TempString.concat("Sex:").concat(Sex).concat(",");
    TempString=TempString.concat("Level:").concat(Level).concat(",");
    TempString=TempString.concat("Video:").concat(Video).concat(",");
    TempString=TempString.concat("Voice:").concat(Voice).concat(",");
    TempString=TempString.concat("Group:").concat(Group).concat(",");
    TempString=TempString.concat("Broadcast:").concat(Broadcast);
    returnString[0]=TempString;

    bol=SendData(COMM_ADD_MEMBER,returnString);

    if (bol){
      return true;
    }
    else{
      System.out.println("增加成员失败!");
      return false;
    }
  }

  //关闭通讯套接字
  public void CloseSocket(){
      // The null check makes a call before OpenSocket, or a second call, do nothing; closing the
      // socket also closes the streams taken from it.
      if (cSocket != null && !cSocket.isClosed())
      {
          try {
            cSocket.close();
        }
        catch (Exception e) {
          System.out.println("关闭失败:"+e.toString());
        }
      }
  }

  //Name(欲删除部门的名称)
  public boolean DelBrach(String Name){
    String [] SBranch=new String[1];
    String SString="";
    boolean bol=true;

    // The branch is identified by name alone.
    SString=SString.concat("Name:[]").concat(Name);
    SBranch[0]=SString;

    bol=SendData(COMM_DEL_BRANCH,SBranch);

    if (bol){
      return true;
    }
    else{
      System.out.println("删除部门失败!");
      return false;
    }
  }

  //LoginName(会员登录名称)
  //TrueName(会员在部门中所显示的名称)固定填占位值
  public boolean DelEmployee(String LoginName){
    String [] SEmployee=new String[1];
    String SString="";
    boolean bol=true;

    SString=SString.concat("LoginName:[]").concat(LoginName).concat(",");
    // The server receives a fixed TrueName value here rather than a caller argument.
    SString=SString.concat("TrueName:").concat("SDFSDF");

    SEmployee[0]=SString;

    bol=SendData(COMM_DEL_MEMBER,SEmployee);

    if (bol){
      return true;
    }
    else{
      System.out.println("删除成员失败!");
      return false;
    }
  }


  //以下为修改会员的参数
  //Branch(会员所在的部门名称),Pos(会员在部门树中的定位),
  //LoginName(会员登录名称), Password(会员登录密码),
  //TrueName(会员在部门中所显示的名称),Sex(性别),Level(级别),
  //Video (是否开启视频互动), Voice (是否开启语音互动),
  //Group(是否组会话), Broadcast(是否广播会话)
  public boolean ModEmployee(String Branch, String Pos, String LoginName, String Password,
                             String Name, String Sex, String Level, String Video,
                             String Voice, String Group, String Broadcast){
    String [] returnString=new String[1];
    String TempString="";

    boolean bol=true;

    // Identical payload to AddEmployee; the server tells the two apart only by COMM_MOD_MEMBER.
    TempString=TempString.concat("Branch:[]").concat(Branch).concat(",");
    TempString=TempString.concat("Pos:").concat(Pos).concat(",");
    TempString=TempString.concat("LoginName:[]").concat(LoginName).concat(",");
    TempString=TempString.concat("Password:").concat(Password).concat(",");
    TempString=TempString.concat("TrueName:").concat(Name).concat(",");
    TempString=TempString.concat("Sex:").concat(Sex).concat(",");
    TempString=TempString.concat("Level:").concat(Level).concat(",");
    TempString=TempString.concat("Video:").concat(Video).concat(",");
    TempString=TempString.concat("Voice:").concat(Voice).concat(",");
    TempString=TempString.concat("Group:").concat(Group).concat(",");
    TempString=TempString.concat("Broadcast:").concat(Broadcast);

    returnString[0]=TempString;

    bol=SendData(COMM_MOD_MEMBER,returnString);

    if (bol){
      return true;
    }
    else{
      System.out.println("修改成员失败!");
      return false;
    }
  }

  //OldName(欲修改部门的旧名称) NewName(部门的新名称) Pos(新名称在部门树中的位置)
  public boolean ModBrach(String OldName, String Name, String Pos, String Remark){
    String [] returnString=new String[1];
    String TempString="";
    boolean bol=true;

    // OldName identifies the branch to change and carries the "[]" marker; NewName does not.
    TempString=TempString.concat("OldName:[]").concat(OldName).concat(",");
    TempString=TempString.concat("NewName:").concat(Name).concat(",");
    TempString=TempString.concat("Pos:").concat(Pos).concat(",");
    TempString=TempString.concat("Remark:").concat(Remark);

    returnString[0]=TempString;

    bol=SendData(COMM_MOD_BRANCH,returnString);

    if (bol){
      return true;
    }
    else{
      System.out.println("修改部门失败!");
      return false;
    }
  }

  //打开通讯套接字
  public boolean OpenSocket(String Servername, int Serverport){
      try
      {
          // Replaces any earlier socket and streams without closing them. Both streams are
          // buffered, which is why SendData must flush after writing.
          cSocket=new Socket(Servername,Serverport);
          os=new DataOutputStream(new BufferedOutputStream(cSocket.getOutputStream()));
          is=new DataInputStream(new BufferedInputStream(cSocket.getInputStream()));
          return true;
      } catch (Exception e) {
          System.out.println("连接失败:+"+e.toString());
          return false;
      }
  }

  //发送数据
  public boolean SendData(int Comm, String[] StrV){
    String mBuffer="";
    // Only StrV[0] is sent; the array form lets the status reply be passed back through the same
    // slot.
    String TempStrV=StrV[0];
    byte [] x=new byte[4];

    try{
      IntToByte(0,x);
      // Header word 0 is always 0.
      os.write(x);
      //主命令
      IntToByte(Comm,x);
      os.write(x);
      //包长度(字串长度加24字节包头)
      IntToByte(TempStrV.getBytes().length+24,x);
      os.write(x);
      //子命令
      IntToByte(0,x);
      os.write(x);
      //命令
      IntToByte(0,x);
      os.write(x);
      //进度
      IntToByte(0,x);
      os.write(x);

      // The payload is encoded with the platform default charset, the same one used to count the
      // length above, so the two agree.
      os.write(TempStrV.getBytes());
      // Without this flush the buffered packet could stay local while readLine blocks waiting for
      // a reply.
      os.flush();

      // readLine returns null at end of stream; equalsIgnoreCase on null then throws, and the
      // catch turns that into false.
      mBuffer= is.readLine();
      // For a status query the reply word is normalised and written back into StrV[0]; any other
      // reply falls through to the OK test.
      if (Comm==COMM_GET_USE_STATU){
          if (mBuffer.equalsIgnoreCase("Online")){
              StrV[0]="Online";
              return true;
          }else if (mBuffer.equalsIgnoreCase("Busy")){
              StrV[0]="Busy";
              return true;
          }else if (mBuffer.equalsIgnoreCase("Offline")){
              StrV[0]="Offline";
              return true;
          }

      }
      if (mBuffer.equalsIgnoreCase("OK")) return true;
      // Whatever bytes are already buffered after the reply line become the error text, decoded as
      // GB2312; available() may report fewer bytes than the server sent, so Error can be partial.
      byte[] y = new byte[is.available()];
      is.read(y,0,y.length);
      Error=new String(y,"GB2312");
      return false;
     }
     catch (Exception e) {
       // Also reached when OpenSocket was never called, since os is then null.
       System.out.println("失败:"+e.toString());
       return false;
     }
  }

  /**
   * Returns 0, 1 or 2 for Online, Busy or Offline, and -1 when the send fails or the reply is some
   * other word; e.g. reply "busy" is stored as "Busy" and yields 1, while reply "OK" leaves the
   * request string in place and yields -1.
   */
  public int Get_Use_Staut(String LoginName){
      String [] StautStr=new String[1];
      boolean bol=true;

      StautStr[0]="LoginName:[]".concat(LoginName);

      bol=SendData(COMM_GET_USE_STATU,StautStr);
      if (bol){
          if (StautStr[0]=="Online") return 0;
          if (StautStr[0]=="Busy") return 1;
          if (StautStr[0]=="Offline") return 2;
      }
      return -1;
  }

  public boolean Send_Chat_Msg(String SendName, String RecvNames,String Msg){
      String [] returnString=new String[1];
      String TempString="";
      boolean bol=true;

      // RecvNames is sent as one string, so several receivers must already be joined by the
      // caller.
      TempString=TempString.concat("SendName:").concat(SendName).concat(",");
      TempString=TempString.concat("RecvNames:").concat(RecvNames).concat(",");
      TempString=TempString.concat("Msg:").concat(Msg);
      returnString[0]=TempString;
      bol=SendData(COMM_CHAT_MSG,returnString);

      if (bol){
        return true;
      }
      else{
        System.out.println("消息发送失败！");
        return false;
      }

  }

  /**
   * Builds the same sender and receiver fields as Send_Chat_Msg, followed by two link values and a
   * remark, under COMM_SEND_LINK.
   */
  public boolean Send_Notice_Link(String SendName, String RecvNames,String SLink1,String SLink2,String SRemark){
      String [] returnString=new String[1];
      String TempString="";
      boolean bol=true;

      TempString=TempString.concat("SendName:").concat(SendName).concat(",");
      TempString=TempString.concat("RecvNames:").concat(RecvNames).concat(",");
      TempString=TempString.concat("Link1:").concat(SLink1).concat(",");
      TempString=TempString.concat("Link2:").concat(SLink2).concat(",");
      TempString=TempString.concat("Remark:").concat(SRemark);
      returnString[0]=TempString;
      bol=SendData(COMM_SEND_LINK,returnString);

      if (bol){
        return true;
      }
      else{
        System.out.println("链接发送失败！");
        return false;
      }

  }

  /**
   * Empty, so the constructor's try block never catches anything.
   */
  private void jbInit() throws Exception {
  }
}
