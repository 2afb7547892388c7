<%@ page import="java.io.InputStream, com.selnolia.filter.csrf.CSRFValidator" %><%
    // Example page behind CSRFFilter: shows what the application sees.
    InputStream in = request.getInputStream();
    int count = 0;
    while (in.read() != -1) {
        count++;
    }
    if (request.getParameter("to") != null) {
        response.sendRedirect(request.getParameter("to"));
        return;
    }
    String link = response.encodeURL(request.getContextPath() + "/index.jsp");
    Object name = request.getAttribute("csrfParameterName");
    CSRFValidator validator = (CSRFValidator) request.getAttribute("csrfValidator");
    String token = validator == null ? "" : validator.getCSRFValue(session);
%><html>
<head><title>CSRFFilter example</title></head>
<body>
<p>session new: <%= session.isNew() %></p>
<p>request URI: <%= request.getRequestURI() %></p>
<p>body bytes read: <%= count %></p>
<p>link: <a href="<%= link %>"><%= link %></a></p>
<form method="post" action="<%= link %>">
    <input type="hidden" name="<%= name %>" value="<%= token %>">
    <input type="text" name="note">
    <input type="submit" value="POST">
</form>
<form method="post" action="<%= link %>" enctype="multipart/form-data">
    <input type="hidden" name="<%= name %>" value="<%= token %>">
    <input type="file" name="upload">
    <input type="submit" value="Upload">
</form>
<p>redirect: add ?to=LOCATION to the URL</p>
</body>
</html>
