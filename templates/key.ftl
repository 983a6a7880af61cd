<#-- Licence page (KeyAction): the install information and the key form. -->
<html>
<head><title>Licence</title><style>.invalid { border: 2px solid red; }</style></head>
<body>
<p><a href="/bbq/listScripts">Runs</a> | <a href="/bbq/key">Licence</a></p>
<h1>Licence</h1>
<#if msg??><p id="msg">${msg?html}</p></#if>
<#assign invalid = (error.toString())!"">
<#if info??>
<p>Installed ${info.createDateTime}, schema version ${info.schemaVersion?c}</p>
</#if>
<form action="/bbq/key" method="post">
  User name: <input name="userName" value="${((info.userName)!)?html}"<#if invalid?contains("userName")> class="invalid"</#if>><br>
  Licence key: <input name="licenseKey" value="${((info.licenseKey)!)?html}"<#if invalid?contains("licenseKey")> class="invalid"</#if>><br>
  <input type="submit" name="action" value="Save">
</form>
</body>
</html>
