// Test fixture standing in for the web script: a page sends the SDK a JSON message in a request URL.
window.fiveSend = function (m) {
  var x = new XMLHttpRequest();
  x.open('GET', '/_/_fivewv_/_' + encodeURIComponent(JSON.stringify(m)), false);
  x.send();
  return x.responseText;
};
