<#-- Error page (ControllerServlet.error): the message and the trace. -->
<html>
<head><title>Error</title></head>
<body>
<p><a href="/bbq/listScripts">Runs</a></p>
<h1>Error</h1>
<p id="message">${(message!)?html}</p>
<pre>${(trace!)?html}</pre>
</body>
</html>
