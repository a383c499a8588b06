<!doctype html>
<html>
<head><meta charset="utf-8"><meta name="viewport" content="width=device-width"><title>Event</title></head>
<body>
<!-- The event popup page (EventActivity posts appid, apppwd here). -->
<h3>Solterio autumn event</h3>
<p>Play five rated games this week and get a bonus avatar.</p>
<p><a href="solterio://popOpenBrowser?url=https%3A%2F%2Fwww.baduk-portal.example%2Fevent%2Fdetail.html">Details</a></p>
<p><a href="solterio://popCloseNoShowToday">Don't show again today</a> | <a href="solterio://popClose">Close</a></p>
</body>
</html>
