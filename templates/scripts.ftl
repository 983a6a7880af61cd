<#-- Runs page (ListScriptsAction): runs newest first and the form that runs a plan now. -->
<html>
<head><title>Test runs</title></head>
<body>
<#include "nav.ftl">
<h1>Test runs</h1>
<form action="/bbq/addScript" method="get">
  Plan: <select name="planId">
  <#list plans as plan><option value="${plan.id?c}">${plan.name?html}</option></#list>
  </select>
  <#if smtpEnabled>Notify e-mail: <input name="notifyEmail"></#if>
  <input type="submit" value="Run now">
</form>
<#-- Sets the bbqfilters cookie that ListScriptsAction reads; a blank filter removes it. -->
<form id="filterForm" onsubmit="var v = this.filter.value; document.cookie = 'bbqfilters=' + v + '; path=/' + (v ? '' : '; max-age=0'); location.reload(); return false">
  Filter (field=value, e.g. status=Fin): <input name="filter"> <input type="submit" value="Filter">
</form>
<script>
var m = document.cookie.match(/(?:^|; )bbqfilters=([^;]*)/);
document.getElementById('filterForm').filter.value = m ? m[1] : '';
</script>
<table border="1" id="runs">
  <tr><th>Id</th><th>Plan</th><th>Status</th><th>Result</th><th>Platform</th><th>Progress</th><th>Created</th><th></th></tr>
  <#list scripts as s>
  <tr>
    <td>${s.id?c}</td>
    <td>${s.plan.name?html}</td>
    <td>${s.status!}</td>
    <td>${(s.result!)?html}</td>
    <td>${s.platform!}</td>
    <td>${s.progress!}</td>
    <td>${s.createDateTime}</td>
    <td>
      <#if s.status! == "Finished" && s.hasResultReport!false><a href="/reports/${s.id?c}/${s.id?c}.html">report</a></#if>
      <#if s.hasResultScript!false><a href="/wtm/downloadScriptResult?scriptId=${s.id?c}">download</a></#if>
      <a href="#" onclick="fetch('/bbq/deleteScript?scriptId=${s.id?c}').then(function(){location.reload()});return false">delete</a>
    </td>
  </tr>
  </#list>
</table>
</body>
</html>
