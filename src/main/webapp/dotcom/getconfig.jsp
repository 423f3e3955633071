<%@ page contentType="text/plain; charset=ISO-8859-1" import="mellevex.dotcom.Dotcom, mellevex.dotcom.DotcomConfig"
%><%
    // A peer asks for this server's part of the hierarchy, without its own sub-tree.
    DotcomConfig.reCollect( out, request.getHeader( Dotcom.REQUESTER_HEADER ) );
%>
