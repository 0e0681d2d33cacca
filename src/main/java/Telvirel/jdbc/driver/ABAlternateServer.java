package Telvirel.jdbc.driver;

/**
 * DSN에 alternate server가 주어이진 경우 이 서버들의 상태와 서버의 IP
 * 와 포트 번호를 저장한다.
 *
 */

public class ABAlternateServer
{
    /* 서버 IP */
    private String mServer; 
    /* 포트 번호 */
    private int mPortNo;
    /* 서버가 죽은 것으로 간주할 경우 그 시점(currentTimeMillis/1000) */
    private long mFailStartTime; //: faild 되었을 때 시작 시간을 저장한다
    /* 서버가 살아 있다고 간주할 경우 그 시점(currentTimeMillis/1000) */
    private long mServiceStartTime; //: alternate Server 를 사용할 수 있는 시간

    /**
     * ALTERNATE SERVER의 생성자
     * @param aServer SERVER IP 주소
     * @param aPortNo PORT NO
     */
    public ABAlternateServer(String aServer, int aPortNo)
    {
        mServer = aServer;
        mPortNo = aPortNo;
    }

    /**
     * 서버 IP를 반환한다.
     * @return 서버 IP
     */
    public String getServer()
    {
        return mServer;
    }

    /**
     * 서버 포트 번호를 반환한다.
     * @return 서버 포트 번호
     */
    public int getPortNo()
    {
        return mPortNo;
    }

    /**
     *  해당 ALTERNATE 서버가 죽어있다고 판단된 시간을 설정한다
     */
    public void setFailStartTime() //: faild 되었을 때 시작 시간을 저장한다
    {
        //: 1초를 감안해서, 1 sec 를 더해준다, 추후 사용시 이 값에 1 sec 가
        //된 시점부터 사용하게 된다
        mFailStartTime = System.currentTimeMillis() / 1000 + 1;
    }

    /**
     *  해당 ALTERNATE 서버가 살아들어오기 시작한 시간을 설정한다
     */
    public void setServiceStartTime() //: alternate Server 를 사용할 수 있는 시간
    {
        //: 1초를 감안해서, 1 sec 를 더해준다, 추후 사용시 이 값에 1 sec 가
        //된 시점부터 사용하게 된다
        mServiceStartTime = System.currentTimeMillis() / 1000 + 1;
    }

    /**
     * 해당 ALTERNATE서버가 죽어있다고 판단된 시간을 변환한다
     * @return 해당 시간
     */
    public long getFailStartTime()
    {
        // Whole seconds since the epoch plus one, as set by setFailStartTime; for example, a clock
        // of 5 400 ms gives 5 + 1 = 6. The value is 0 until that setter runs.
        return mFailStartTime;
    }

    /**
     * 해당 ALTERNATE 서버가 살아있다고 판단된 시간을 반환한다.
     * @return 해당시간
     */
    public long getServiceStartTime() //: alternate Server 를 사용할 수 있는 시간
    {
        // Whole seconds since the epoch plus one, as set by setServiceStartTime; for example, a
        // clock of 5 400 ms gives 6. The value is 0 until that setter runs.
        return mServiceStartTime;
    }

    /**
     * 서버 IP, 포트 번호 정보를 반환한다.
     * @return 서버 IP, 포트 번호 정보 문자열
     */
    public String toString()
    {
        Integer sPort = new Integer(mPortNo);
        return new StringBuffer().append("Server :")
            .append(mServer).append(" PortNumber: ")
            .append(sPort.toString()).toString();
    }

    /**
     *  동인 여부 비교
     *  @param aServer 비교할 SERVER
     *  @return boolean
     */
    public boolean equal(ABAlternateServer aServer)
    {
        // Two servers count as the same only if both the host string and the port match. A null
        // argument, or an argument whose host is null, throws NullPointerException.
        if (aServer.mServer.equals(mServer))
        {
            if (aServer.mPortNo != mPortNo)
            {
                return false;
            }
        }
        else
        {
            return false;
        }

        return true;
    }
}
