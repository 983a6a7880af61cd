<#-- Schedules page (ScheduleAction): schedules, plans, and the form that saves a schedule. -->
<html>
<head><title>Schedules</title></head>
<body>
<#include "nav.ftl">
<h1>Schedules</h1>
<table border="1" id="schedules">
  <tr><th>Id</th><th>Plan</th><th>Start</th><th>Repeat</th><th>Notify</th><th>Archive</th><th></th></tr>
  <#list schedules as s>
  <tr>
    <td>${s.id?c}</td>
    <td>${s.testPlan.name?html}</td>
    <td>${s.startDateTime}</td>
    <td><#if s.repeatPeriod??>every ${s.repeatPeriod?c} ${s.repeatUnits!}</#if></td>
    <td>${(s.notifyEmail!)?html} ${s.notifyThreshold!}</td>
    <td>${s.archiveThreshold!} ${(s.archiveTime?c)!} ${s.archiveTimeUnits!}</td>
    <td><a href="#" onclick="fetch('/bbq/deleteSchedule?id=${s.id?c}').then(function(){location.reload()});return false">delete</a></td>
  </tr>
  </#list>
</table>

<h2>Save a schedule</h2>
<form action="/bbq/saveSchedule" method="post" onsubmit="send(this);return false">
  Schedule: <select name="scheduleId"><option value="-1">new</option><#list schedules as s><option value="${s.id?c}">${s.id?c}</option></#list></select><br>
  Plan: <select name="testPlanId"><#list plans as p><option value="${p.id?c}"<#if (RequestParameters.planId!"") == p.id?c> selected</#if>>${p.name?html}</option></#list></select><br>
  Start: <input type="datetime-local" name="start"> <input type="hidden" name="startDateTime" value="<#if newSchedule??>${newSchedule.getLong("startDateTime")?c}</#if>"><br>
  Repeat every <input name="repeatPeriod" value="0"> <select name="repeatUnits"><option>minutes</option><option>hours</option><option>days</option></select> (0: once)<br>
  Notify e-mail: <input name="notifyEmail" value="${(RequestParameters.notifyEmail!)?html}">
  when <select name="notifyThreshold"><option>always</option><option>warnings</option><option>errors</option></select><br>
  Archive: <select name="archiveThreshold"><option>Never</option><option>Success</option><option>Warnings</option><option>Always</option></select>
  after <input name="archiveTime" value=""> <select name="archiveTimeUnits"><option>minutes</option><option>hours</option><option>days</option></select><br>
  <input type="submit" value="Save">
</form>
<script>
function send(form) {
  if (form.start.value) form.startDateTime.value = new Date(form.start.value).getTime();
  if (!form.startDateTime.value) form.startDateTime.value = Date.now();
  fetch(form.action, {method: 'POST', body: new URLSearchParams(new FormData(form))})
    .then(function(r) { return r.text(); }).then(function(t) { alert(t); location.reload(); });
}
</script>
</body>
</html>
