<#-- Plans page (ListPlansAction): plans, available script files, and the form that saves a plan. -->
<html>
<head><title>Test plans</title></head>
<body>
<#include "nav.ftl">
<h1>Test plans</h1>
<table border="1" id="plans">
  <tr><th>Id</th><th>Name</th><th>Description</th><th>Script files</th><th>Platform mask</th><th>Attributes</th><th>Mode</th><th></th></tr>
  <#list plans as plan>
  <tr>
    <td>${plan.id?c}</td>
    <td>${plan.name?html}</td>
    <td>${(plan.description!)?html}</td>
    <td><#list plan.scriptFiles as f>${(f.scriptFile.name)!}<#sep>, </#list></td>
    <td>${(plan.platformMask?c)!}</td>
    <td>${(plan.executionAttributes!)?html}</td>
    <td>${plan.masterSlaveMode}</td>
    <td><a href="#" onclick="edit(${plan.id?c});return false">edit</a>
      <a href="/bbq/schedule?planId=${plan.id?c}">schedule</a>
      <a href="#" onclick="fetch('/bbq/deletePlan?id=${plan.id?c}').then(function(){location.reload()});return false">delete</a></td>
  </tr>
  </#list>
</table>
<h2>Available script files</h2>
<ul id="available"><#list available as f><li>${f.name?html}</li></#list></ul>

<h2>Save a plan</h2>
<form id="planForm" action="/wtm/savePlan" method="post" onsubmit="send(this);return false">
  <input type="hidden" name="plan.planId" value="-1">
  Name: <input name="plan.name"><br>
  Description: <input name="plan.description"><br>
  Script files: <#list 0..2 as i><select name="plan.scriptFiles[${i}]"><#if i != 0><option value=""></option></#if><#list available as f><option value="${f.id?c}">${f.name?html}</option></#list></select></#list><br>
  Platform mask (1 Win98 + 4 Win2K + 8 WinXP, blank for any): <input name="platformMask"><br>
  Execution attributes: <input name="plan.executionAttributes"><br>
  Timeout (minutes): <input name="plan.timeoutMinutes"><br>
  Mode: <select name="plan.masterSlaveMode"><option>STANDALONE</option><option>MASTERSLAVE</option></select>
  instances: <input name="plan.instances" value="1"><br>
  <div id="vars"></div>
  New variable: <input name="plan.v.-1"> = <input name="plan.vval.-1"><br>
  <input type="submit" value="Save">
</form>
<script>
var plans = eval("${plansJSON?js_string}");
var available = eval("${availableJSON?js_string}");
function send(form) {
  // A blank new-variable pair is not sent, as the server flags a new variable with no name.
  var v = form['plan.v.-1'], vval = form['plan.vval.-1'];
  v.disabled = vval.disabled = !v.value && !vval.value;
  fetch(form.action, {method: 'POST', body: new URLSearchParams(new FormData(form))})
    .then(function(r) { return r.text(); }).then(function(t) { alert(t); location.reload(); });
}
function edit(id) {
  var f = document.getElementById('planForm');
  for (var i = 0; i < plans.length; i++) {
    var p = plans[i];
    if (p.id != id) continue;
    f['plan.planId'].value = p.id;
    f['plan.name'].value = p.name;
    f['plan.description'].value = p.description || '';
    f['platformMask'].value = p.platformMask == null ? '' : p.platformMask;
    f['plan.executionAttributes'].value = p.executionAttributes || '';
    f['plan.timeoutMinutes'].value = p.timeoutMinutes == null ? '' : p.timeoutMinutes;
    f['plan.masterSlaveMode'].value = p.masterSlaveMode;
    for (var j = 0; j < 3; j++) {
      var tps = p.scriptFiles[j];
      f['plan.scriptFiles[' + j + ']'].value = tps && tps.scriptFile ? tps.scriptFile.id : '';
    }
    var html = '';
    (p.scriptVariables || []).forEach(function(v) {
      html += '<div>Variable: <input name="plan.v.' + v.id + '" value="' + v.name + '"> = <input name="plan.vval.' + v.id + '" value="' + v.value + '">'
        + ' <button type="button" onclick="this.parentNode.remove()">remove</button></div>';
    });
    document.getElementById('vars').innerHTML = html;
  }
}
</script>
</body>
</html>
