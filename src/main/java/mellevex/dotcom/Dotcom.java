package mellevex.dotcom;

import mellevex.http.IMRemoteHttpCommand;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

/**
 * Calls to the pages of the other dotcom servers.
 */
public class Dotcom
{
    /**
     * The request header that carries the calling server's own ID.
     */
    public static final String REQUESTER_HEADER = "Dotcom-Requester-Id";

    /**
       Call a page on another server, found by its ID in the target table
       @return the page's answer
       @throws IOException - the server is not in the target table, or no answer came
    */
    public static String getHttpPage( String serverId, String page, String postData,
                                      Properties requestHeaders, Properties responseHeaders )
        throws IOException, SQLException
    {
        // The TARGETTBL setting names the table. The row is found by its ID.
        PreparedStatement ps = IMEnv.getDB().prepareStatement(
            "select HOST, PORT, PROTOCOL from " + IMEnvBase.getEnv( "TARGETTBL" ) + " where ID=?" );
        ps.setString( 1, serverId );
        ResultSet rs = ps.executeQuery();
        if( !rs.next() )
        {
            rs.close();
            throw new IOException( "Server " + serverId + " is not in the target table" );
        }
        String host = rs.getString( "HOST" );
        int port = rs.getInt( "PORT" );
        // PROTOCOL "S" means https. Any other value, null included, means http.
        String protocol = "S".equals( rs.getString("PROTOCOL") ) ? "https" : "http";
        rs.close();

        // The caller's Properties object gets the requester header added to it. A new one is made
        // only for null.
        if( requestHeaders == null )
            requestHeaders = new Properties();
        // The header is sent only when this server knows its own ID.
        String selfId = DotcomConfig.staticReadSelfID();
        if( selfId != null )
            requestHeaders.setProperty( REQUESTER_HEADER, selfId );

        IMRemoteHttpCommand command = new IMRemoteHttpCommand( protocol, host, port, page );
        String answer = command.call( postData, requestHeaders, responseHeaders );
        // A null answer becomes an IOException that names the full address called.
        if( answer == null )
            throw new IOException( "No answer from server " + serverId + " at " +
                                   protocol + "://" + host + ":" + port + page );
        return answer;
    }
}
