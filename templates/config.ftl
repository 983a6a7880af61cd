<#-- Settings page (SettingsAction, also after CleanupReportsAction): the bbq.* settings and report clean-up. -->
<html>
<head><title>Settings</title></head>
<body>
<#include "nav.ftl">
<h1>Settings</h1>
<p>Version ${publicVersion} (revision ${revision?c})</p>
<#if msg??><p id="msg">${msg?html}</p></#if>
<#assign keys = ["bbq.log.level", "bbq.smtp.host", "bbq.smtp.port", "bbq.smtp.fromAddress", "bbq.smtp.user", "bbq.smtp.password", "bbq.net.externalAddress"]>
<#list settings?keys as k><#if k?starts_with("bbq.") && !keys?seq_contains(k)><#assign keys = keys + [k]></#if></#list>
<#-- Blank fields are not sent, so they stay unset. -->
<form method="post" onsubmit="for (var i = 0; i < this.elements.length; i++) if (!this.elements[i].value) this.elements[i].disabled = true">
  <table>
  <#list keys as k>
    <tr><td>${k}</td><td><input name="${k}" value="${(settings[k]!)?html}"></td></tr>
  </#list>
  </table>
  <input type="submit" name="action" value="Save">
</form>

<h2>Clean up reports</h2>
<#if purgedCount??><p id="purged">Purged the reports of ${purgedCount} runs deleted more than ${cleanupDays} days ago.</p></#if>
<form action="/wtm/cleanupReports" method="post">
  Remove the reports of runs deleted more than <input name="cleanupDays" value="${cleanupDays!30}"> days ago
  <label><input type="checkbox" name="cleanupExcludeProblems" value="true"<#if cleanupExcludeProblems!false> checked</#if>> only of successful runs</label>
  <input type="submit" value="Clean up">
</form>
</body>
</html>
